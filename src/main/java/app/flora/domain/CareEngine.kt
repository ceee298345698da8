/*
 * Builds care tasks by joining active care plans to non-archived plants, from both the user's own
 * data and the optional family state, then sorting them by due day. The due, upcoming, per-day and
 * per-plant queries all filter that one list, so they share its join and order. The remaining
 * functions turn day counts, plans and plant ages into Russian labels.
 */
package app.flora.domain

import app.flora.data.AppData
import app.flora.data.CarePlan
import app.flora.data.CareType
import app.flora.data.JournalType
import app.flora.data.Plant
import app.flora.data.allJournal

/** Active care tasks across your own and family-shared plants. */
fun activeTasks(data: AppData, today: Long): List<CareTask> {
    // Keyed by id so each plan can find its plant; a plan whose plant is archived or missing
    // yields null and is dropped by mapNotNull.
    val own = data.plants.filterNot { it.archived }.associateBy { it.id }
    val shared = data.family?.state?.plants.orEmpty()
        .filterNot { it.archived }.associateBy { it.id }
    val mine = data.plans.asSequence().filter { it.active }
        .mapNotNull { p -> own[p.plantId]?.let { CareTask(p, it, today, false) } }
    val theirs = data.family?.state?.plans.orEmpty().asSequence().filter { it.active }
        .mapNotNull { p -> shared[p.plantId]?.let { CareTask(p, it, today, true) } }
    // Earliest due day first; plans due on the same day are ordered by care type ordinal.
    return (mine + theirs).sortedWith(compareBy({ it.plan.nextDueEpochDay }, { it.plan.type.ordinal })).toList()
}

fun dueTasks(data: AppData, today: Long): List<CareTask> = activeTasks(data, today).filter { it.dueInDays <= 0 }
fun upcomingTasks(data: AppData, today: Long, horizon: Long = 7): List<CareTask> =
    activeTasks(data, today).filter { it.dueInDays in 1..horizon }
/**
 * Matches the due day exactly, so plans that fell due before [day] are left out, unlike
 * tasksDueOnOrBefore.
 */
fun tasksOnDay(data: AppData, day: Long): List<CareTask> =
    activeTasks(data, day).filter { it.plan.nextDueEpochDay == day }
/** Tasks due on or before [day], evaluated at [day] itself, so overdue plans are included. */
fun tasksDueOnOrBefore(data: AppData, day: Long): List<CareTask> =
    activeTasks(data, day).filter { it.plan.nextDueEpochDay <= day }
fun careTypesOnDay(data: AppData, day: Long): List<CareType> =
    tasksOnDay(data, day).map { it.plan.type }.distinct()

fun nextTaskFor(data: AppData, plantId: String, today: Long): CareTask? =
    activeTasks(data, today).filter { it.plan.plantId == plantId }.minByOrNull { it.plan.nextDueEpochDay }

fun doneTodayCount(data: AppData, today: Long): Int =
    data.allJournal.count { it.type == JournalType.CARE && it.epochDay == today }

// ---- Russian-aware day labels ----

/** Correct Russian noun agreement: дней / день / дня. */
fun pluralDays(days: Long): String {
    // Numbers whose last two digits are 11–14 always take дней; otherwise the last digit decides,
    // e.g. 21 gives 21 день, 23 gives 23 дня, 111 gives 111 дней.
    val mod100 = days % 100
    val mod10 = days % 10
    val word = when {
        mod100 in 11..14 -> "дней"
        mod10 == 1L -> "день"
        mod10 in 2..4 -> "дня"
        else -> "дней"
    }
    return "$days $word"
}

fun dueLabel(days: Long): String = when {
    days < 0 -> "Просрочено на ${pluralDays(-days)}"
    days == 0L -> "Сегодня"
    days == 1L -> "Завтра"
    else -> "Через ${pluralDays(days)}"
}

fun dueLabelShort(days: Long): String = when {
    days < 0 -> "Просрочено"
    days == 0L -> "Сегодня"
    days == 1L -> "Завтра"
    else -> "$days дн."
}

fun planScheduleLabel(plan: CarePlan): String = when (plan.type) {
    // Summer interval in whole 30-day months, at least 1: 45 days gives 1, 90 gives 3.
    CareType.REPOT -> "Каждые ${(plan.summerDays / 30).coerceAtLeast(1)} мес."
    CareType.WATER -> if (plan.summerDays != plan.winterDays)
        "Летом каждые ${pluralDays(plan.summerDays.toLong())}, зимой — ${pluralDays(plan.winterDays.toLong())}"
    else "Каждые ${pluralDays(plan.summerDays.toLong())}"
    else -> "Каждые ${pluralDays(plan.summerDays.toLong())}"
}

/** Human age relative to acquisition date (Дома N мес.). */
fun plantAgeLabel(plant: Plant, today: Long): String {
    // Acquisition dates after today clamp to 0; e.g. 400 days is 13 months, which prints as Дома 1
    // г.
    val months = ((today - plant.acquiredAtEpochDay).coerceAtLeast(0)) / 30
    return when {
        months < 1 -> "Недавно дома"
        months < 12 -> "Дома $months мес."
        else -> "Дома ${months / 12} г."
    }
}
