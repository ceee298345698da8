/*
 * Serializable language preference with three fixed values: SYSTEM, RU and EN.
 */
package app.flora.data

import kotlinx.serialization.Serializable

@Serializable
enum class LanguageSetting { SYSTEM, RU, EN }
