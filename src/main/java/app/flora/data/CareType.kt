/*
 * Lists the kinds of care a CarePlan can schedule, serialized with it.
 */
package app.flora.data

import kotlinx.serialization.Serializable

@Serializable
enum class CareType { WATER, MIST, FERTILIZE, REPOT }
