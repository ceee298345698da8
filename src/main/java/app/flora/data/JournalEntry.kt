/*
 * Serializable journal record linking a plant to a dated event, with optional care type.
 */
package app.flora.data

import kotlinx.serialization.Serializable

@Serializable
data class JournalEntry(
    val id: String,
    val plantId: String,
    val epochDay: Long,
    val createdAtMillis: Long,
    val type: JournalType,
    val careType: CareType? = null,
    val title: String,
    val note: String = ""
)
