/*
 * Serializable categories of journal entries, used as JournalEntry's type field.
 */
package app.flora.data

import kotlinx.serialization.Serializable

@Serializable
enum class JournalType { CARE, NOTE, REPOT, SYSTEM }
