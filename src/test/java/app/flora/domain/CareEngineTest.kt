/*
 * Unit tests of the pure care-scheduling and label functions, with no Android runtime. today is
 * fixed at 1000, and one shared AppData holds plans whose due days are offsets from it. That
 * fixture covers every filter case: an archived plant, a plant that does not exist, an inactive
 * plan, a family plan, and a personal plan that points at a plant known only to the family state.
 * The label tests check Russian plural endings and counts in months.
 */
package app.flora.domain

import app.flora.data.AppData
import app.flora.data.CarePlan
import app.flora.data.CareType
import app.flora.data.CareType.FERTILIZE
import app.flora.data.CareType.MIST
import app.flora.data.CareType.REPOT
import app.flora.data.CareType.WATER
import app.flora.data.FamilyInfo
import app.flora.data.FamilyState
import app.flora.data.JournalEntry
import app.flora.data.JournalType
import app.flora.data.Plant
import org.junit.Assert.assertEquals
import org.junit.Test

class CareEngineTest {
    private val today = 1000L

    private fun plant(id: String, archived: Boolean = false, acquired: Long = today) =
        Plant(id = id, name = id, emoji = "🌿", location = "", potDiameterCm = 12, acquiredAtEpochDay = acquired, archived = archived, createdAtMillis = 0)
    private fun plan(id: String, plantId: String, due: Long, type: CareType = WATER, active: Boolean = true) =
        CarePlan(id, plantId, type, 7, 7, today + due, active)
    private fun care(id: String, plantId: String, day: Long, type: JournalType = JournalType.CARE) =
        JournalEntry(id, plantId, day, 0, type, title = "")
    private fun ids(tasks: List<CareTask>) = tasks.map { it.plan.id }

    private val data = AppData(
        plants = listOf(plant("a"), plant("old", archived = true)),
        plans = listOf(
            plan("far", "a", 8), plan("mist", "a", 0, MIST), plan("water", "a", 0), plan("late", "a", -1),
            plan("soon", "a", 1, FERTILIZE), plan("week", "a", 7, REPOT), plan("archived", "old", 0),
            plan("orphan", "gone", 0), plan("off", "a", 0, active = false), plan("own-on-shared", "f", 0),
        ),
        family = FamilyInfo("fam", "Семья", state = FamilyState(listOf(plant("f")), listOf(plan("fam", "f", 2)))),
    )

    @Test
    fun activeTasksSkipArchivedAbsentAndInactiveAndSortByDayThenType() {
        val tasks = activeTasks(data, today)
        // Tasks are sorted by due day first. "late" at -1 comes first, then water before mist,
        // both due today. "fam" at +2 falls between "soon" at +1 and "week" at +7.
        assertEquals(listOf("late", "water", "mist", "soon", "fam", "week", "far"), ids(tasks))
        // Only tasks taken from the family state are marked isFamily.
        assertEquals(listOf("fam"), ids(tasks.filter { it.isFamily }))
    }

    @Test
    fun dayFiltersKeepTheirBoundaries() {
        // Due tasks include overdue ones and those due today.
        assertEquals(listOf("late", "water", "mist"), ids(dueTasks(data, today)))
        // Upcoming tasks are after today; by default they reach +7 ("week") but not +8 ("far"). A
        // horizon of 1 keeps only +1.
        assertEquals(listOf("soon", "fam", "week"), ids(upcomingTasks(data, today)))
        assertEquals(listOf("soon"), ids(upcomingTasks(data, today, horizon = 1)))
        // Only plans due on exactly that day; the overdue "late" is left out.
        assertEquals(listOf("water", "mist"), ids(tasksOnDay(data, today)))
        // Includes overdue plans and everything up to the given day.
        assertEquals(listOf("late", "water", "mist", "soon"), ids(tasksDueOnOrBefore(data, today + 1)))
    }

    @Test
    fun doneTodayCountsCareOfTodayIncludingFamily() {
        val family = data.family!!.let { it.copy(state = it.state.copy(journal = listOf(care("3", "f", today)))) }
        val journal = listOf(care("1", "a", today), care("2", "a", today - 1), care("4", "a", today, JournalType.NOTE))
        // Counts entries 1 and 3, care done today in the personal and the family journal. Entry 2
        // is from yesterday and entry 4 is a note, so neither counts.
        assertEquals(2, doneTodayCount(data.copy(journal = journal, family = family), today))
    }

    @Test
    fun pluralDaysAgreesWithTheNumber() {
        // 1 and 21 take "день", 2 takes "дня", and 5, 11 and 112 take "дней", because 11 to 14 and
        // 111 to 114 use the same form as 5.
        assertEquals(
            listOf("1 день", "2 дня", "5 дней", "11 дней", "21 день", "112 дней"),
            listOf(1L, 2, 5, 11, 21, 112).map(::pluralDays),
        )
    }

    @Test
    fun dueLabels() {
        assertEquals(listOf("Просрочено на 2 дня", "Сегодня", "Завтра", "Через 5 дней"), listOf(-2L, 0, 1, 5).map(::dueLabel))
        // The short overdue label drops the number of days.
        assertEquals(listOf("Просрочено", "Сегодня", "Завтра", "5 дн."), listOf(-2L, 0, 1, 5).map(::dueLabelShort))
    }

    @Test
    fun planScheduleLabels() {
        fun label(type: CareType, summer: Int, winter: Int = summer) = planScheduleLabel(CarePlan("p", "a", type, summer, winter, 0))
        // Repot days are shown as months: 540 shows as 18, and 10 days still shows as 1 month.
        // Watering with different summer and winter intervals lists both.
        assertEquals(
            listOf("Каждые 18 мес.", "Каждые 1 мес.", "Летом каждые 7 дней, зимой — 10 дней", "Каждые 3 дня", "Каждые 21 день"),
            listOf(label(REPOT, 540), label(REPOT, 10), label(WATER, 7, 10), label(WATER, 3), label(FERTILIZE, 21)),
        )
    }

    @Test
    fun plantAgeLabels() {
        // Under 30 days, including a future acquisition date (-5), reads as recently home. 359
        // days is 11 months, since 359 / 30 is 11.97, and 400 days reads as 1 year.
        assertEquals(
            listOf("Недавно дома", "Недавно дома", "Дома 1 мес.", "Дома 11 мес.", "Дома 1 г."),
            listOf(-5L, 29, 30, 359, 400).map { plantAgeLabel(plant("a", acquired = today - it), today) },
        )
    }
}
