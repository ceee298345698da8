package app.flora.domain

import app.flora.data.CarePlan
import app.flora.data.Plant

/** A concrete due item derived from a plan + today. Derived, never stored. */
data class CareTask(
    val plan: CarePlan,
    val plant: Plant,
    val today: Long,
    val isFamily: Boolean = false,
) {
    /**
     * Zero means due today, and negative values count days overdue.
     */
    val dueInDays: Long get() = plan.nextDueEpochDay - today
    val isOverdue: Boolean get() = dueInDays < 0
}
