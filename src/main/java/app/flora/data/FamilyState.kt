/*
 * Serializable snapshot of a family's plants, care plans and journal; any list missing when
 * decoded becomes empty.
 */
package app.flora.data

import kotlinx.serialization.Serializable

@Serializable
data class FamilyState(
    val plants: List<Plant> = emptyList(),
    val plans: List<CarePlan> = emptyList(),
    val journal: List<JournalEntry> = emptyList()
)
