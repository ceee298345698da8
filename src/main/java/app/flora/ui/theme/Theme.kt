/*
 * Applies the app's Material 3 theme based on a ThemeMode setting. FloraTheme turns the mode into
 * a dark flag and picks DarkColors or LightColors from it. It always applies FloraShapes, whatever
 * the mode. Both schemes set the same 24 color roles, so components read the same slots in either
 * mode. Roles not listed keep the defaults that lightColorScheme or darkColorScheme supply.
 */
package app.flora.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.flora.data.ThemeMode

/**
 * Light palette; each on* color is the content color drawn over its paired role, e.g. onPrimary
 * text over primary.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF2E6B3A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD5EED7),
    onPrimaryContainer = Color(0xFF0C2914),
    secondary = Color(0xFF586B4C),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCEACF),
    onSecondaryContainer = Color(0xFF182312),
    tertiary = Color(0xFF7A5730),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF3DEC5),
    onTertiaryContainer = Color(0xFF2C1C08),
    background = Color(0xFFF7F9F2),
    onBackground = Color(0xFF1A1C17),
    surface = Color(0xFFFCFDF8),
    onSurface = Color(0xFF1A1C17),
    surfaceVariant = Color(0xFFE4EBDD),
    onSurfaceVariant = Color(0xFF5A6154),
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF858C7E),
    outlineVariant = Color(0xFFC9D1C2),
)

/**
 * Dark palette; its onContainer values mirror the light scheme's containers, e.g.
 * onPrimaryContainer here equals light primaryContainer.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF9CD3A4),
    onPrimary = Color(0xFF0B3317),
    primaryContainer = Color(0xFF22492C),
    onPrimaryContainer = Color(0xFFD5EED7),
    secondary = Color(0xFFBCCBAD),
    onSecondary = Color(0xFF1E2A16),
    secondaryContainer = Color(0xFF37452E),
    onSecondaryContainer = Color(0xFFDCEACF),
    tertiary = Color(0xFFE7C79A),
    onTertiary = Color(0xFF412D12),
    tertiaryContainer = Color(0xFF5B4222),
    onTertiaryContainer = Color(0xFFF3DEC5),
    background = Color(0xFF10140E),
    onBackground = Color(0xFFE2E4DB),
    surface = Color(0xFF151A13),
    onSurface = Color(0xFFE2E4DB),
    surfaceVariant = Color(0xFF2A3127),
    onSurfaceVariant = Color(0xFFB9C1B1),
    error = Color(0xFFF2B8B5),
    onError = Color(0xFF601410),
    errorContainer = Color(0xFF8C1D18),
    onErrorContainer = Color(0xFFF9DEDC),
    outline = Color(0xFF89917F),
    outlineVariant = Color(0xFF3E463A),
)

/**
 * Corner radii step up from 8dp for extraSmall to 30dp for extraLarge, shared by light and dark
 * modes.
 */
private val FloraShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp),
)

@Composable
fun FloraTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // SYSTEM reads the device setting and recomposes when it changes; LIGHT and DARK ignore it.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Only the color scheme depends on the mode; typography is left at the MaterialTheme default.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        shapes = FloraShapes,
        content = content,
    )
}
