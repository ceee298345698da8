/*
 * Compose tests for TodayScreen's day, week and month views over a local FloraRepository, with no
 * server involved. show() builds the repository and can add a Монстера with a catalog species plus
 * a plain Фикус. It then finds the Монстера's watering plan and composes the screen for a fixed
 * today. Three callback fields record what the screen asked the host to open, note or add. Tests
 * move that plan's date with postponeCare and check the text or layout the screen shows.
 */
package app.flora.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.flora.AppEnvironmentRule
import app.flora.data.CareType
import app.flora.data.Catalog
import app.flora.data.FloraRepository
import app.flora.data.JournalType
import app.flora.platform.dayOfMonthOfEpochDay
import app.flora.platform.formatDate
import app.flora.platform.todayEpochDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayScreenTest {
    @get:Rule(order = 0)
    val environment = AppEnvironmentRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Taken once per instance, so every date the tests compute uses the same today the screen is
     * given.
     */
    private val today = todayEpochDay()
    private var opened: String? = null
    private var noted: String? = null
    private var added = false

    private fun show(plants: Boolean = true): Pair<FloraRepository, String> {
        val repository = FloraRepository()
        val monstera = if (plants) {
            repository.addPlant(Catalog.byId("monstera"), "Монстера", "Гостиная", 20, 20, "").also {
                repository.addPlant(null, "Фикус", "Кухня", 15, null, "")
            }.id
        } else ""
        // The id of the Монстера's watering plan, which is the task these tests move. It is empty
        // when no plants were added, because no plan then has the empty plantId.
        val water = repository.data.value.plans.firstOrNull { it.plantId == monstera && it.type == CareType.WATER }?.id.orEmpty()
        rule.setContent {
            val data by repository.data.collectAsState()
            TodayScreen(data, repository, today, { opened = it }, { added = true }, { noted = it })
        }
        return repository to water
    }

    @Test
    fun noPlantsOffersToAddOne() {
        show(plants = false)
        rule.onNodeWithText("Начните с первого растения").assertExists()
        rule.onNodeWithText("Добавить растение").performClick()
        assertTrue(added)
    }

    @Test
    fun dayShowsDueWateringMarkedOverdue() {
        val (repository, water) = show()
        // A negative postpone moves the watering two days earlier. The checks then expect it to be
        // the only overdue task, 2 days late.
        repository.postponeCare(water, -2)
        rule.onNodeWithText("Просрочено: 1").assertExists()
        rule.onNodeWithText("Просрочено на 2 дня").assertExists()
        rule.onNodeWithText("Полив · Монстера").performClick()
        rule.onNodeWithText("📝 Заметка").performClick()
        val plantId = repository.data.value.plants.first { it.name == "Монстера" }.id
        // Both the task row and the note button report the plant's id, not the plan's id.
        assertEquals(plantId to plantId, opened to noted)
    }

    @Test
    fun doneWritesJournalAndClearsTask() {
        val (repository, _) = show()
        // onNodeWithText needs exactly one match, so the day holds a single task here.
        rule.onNodeWithText("Готово").performClick()
        assertTrue(repository.data.value.journal.any { it.type == JournalType.CARE && it.title == "Полив" })
        rule.onNodeWithText("На сегодня задач нет").assertExists()
        rule.onNodeWithText("Выполнено: 1").assertExists()
    }

    @Test
    fun postponedTaskMovesToThatDayInWeek() {
        show()
        rule.onNodeWithText("Отложить").performClick()
        rule.onNodeWithText("На 3 дня").performClick()
        rule.onNodeWithText("Неделя").performClick()
        // A node's vertical position in the root, used to place the task between two date headers.
        fun top(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().positionInRoot.y
        val task = top("Полив · Монстера")
        // With today = N, the task must sit below the header for N + 3 and above the header for N
        // + 4, so it is listed under day N + 3.
        assertTrue(task > top(formatDate(today + 3)) && task < top(formatDate(today + 4)))
    }

    @Test
    fun monthMarksCareDaysAndShowsTappedDay() {
        val (repository, water) = show()
        // Picks a neighbouring day in the same month: yesterday, unless today is the 1st, in which
        // case tomorrow. On the 1st, other is therefore the 2nd, and on the 15th it is the 14th.
        val other = if (dayOfMonthOfEpochDay(today) > 1) today - 1 else today + 1
        // The difference is always +1 or -1, so this moves the watering off today and onto that
        // day.
        repository.postponeCare(water, (other - today).toInt())
        rule.onNodeWithText("Месяц").performClick()
        rule.onNode(hasText("${dayOfMonthOfEpochDay(today)}") and hasText("💧")).assertDoesNotExist()
        rule.onNodeWithText("Полив · Монстера").assertDoesNotExist()
        // Only the other day's cell carries 💧 now. Tapping that cell selects the day, and its task
        // list then shows the watering.
        rule.onNode(hasText("${dayOfMonthOfEpochDay(other)}") and hasText("💧")).performScrollTo().performClick()
        rule.onNodeWithText("Полив · Монстера").assertExists()
    }
}
