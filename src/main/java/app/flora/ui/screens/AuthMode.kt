package app.flora.ui.screens

/**
 * Whether the settings account form signs in or registers.
 */
enum class AuthMode { LOGIN, REGISTER }
