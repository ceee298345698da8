package app.flora.data

import kotlinx.serialization.Serializable

/**
 * - [SYSTEM] follows the device.
 * - [LIGHT]/[DARK] are explicit overrides of whatever the system wants.
 */
@Serializable
enum class ThemeMode { SYSTEM, LIGHT, DARK }
