/*
 * Describes one serializable per-plant care schedule, with separate summer and winter intervals in
 * days.
 */
package app.flora.data

import kotlinx.serialization.Serializable

@Serializable
data class CarePlan(
    val id: String,
    val plantId: String,
    val type: CareType,
    val summerDays: Int,
    val winterDays: Int = summerDays,
    val nextDueEpochDay: Long,
    val active: Boolean = true,
) {
    /**
     * Only WATER plans switch to winterDays, in months 11 through 2; for example, December gives
     * winterDays and June gives summerDays.
     */
    fun intervalFor(month: Int): Int =
        if (type == CareType.WATER && month in listOf(11, 12, 1, 2)) winterDays else summerDays
}
