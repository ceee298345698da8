package app.flora.ui.screens

/**
 * Private to this file, so only code declared here can switch between login and registration.
 */
private enum class AuthMode { LOGIN, REGISTER }
