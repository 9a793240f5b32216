/*
 * Wraps content in the app theme. NibiTheme provides the NibiColors object through
 * LocalNibiColors, then applies MaterialTheme with a dark color scheme built from that palette,
 * plus the shared shapes and typography. Material components read the scheme, while custom code
 * can read the raw palette from the local.
 */
package app.pritanix.core.designsystem.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Several roles share one palette color: surface and background both use background, and
 * surfaceContainerHigh, surfaceContainerHighest and surfaceBright all use surfaceElevated.
 */
private val NibiColorScheme = darkColorScheme(
    primary = NibiColors.moss,
    onPrimary = NibiColors.onMoss,
    primaryContainer = NibiColors.mossDeep,
    onPrimaryContainer = NibiColors.textPrimary,
    inversePrimary = NibiColors.mossDeep,
    secondary = NibiColors.mossSecondary,
    onSecondary = NibiColors.onMoss,
    secondaryContainer = NibiColors.surfaceElevated,
    onSecondaryContainer = NibiColors.textPrimary,
    tertiary = NibiColors.partner,
    onTertiary = NibiColors.onMoss,
    tertiaryContainer = NibiColors.surfaceElevated,
    onTertiaryContainer = NibiColors.partnerSoft,
    background = NibiColors.background,
    onBackground = NibiColors.textPrimary,
    surface = NibiColors.background,
    onSurface = NibiColors.textPrimary,
    surfaceVariant = NibiColors.surface,
    onSurfaceVariant = NibiColors.textSecondary,
    error = NibiColors.danger,
    onError = NibiColors.textPrimary,
    errorContainer = NibiColors.surfaceElevated,
    onErrorContainer = NibiColors.danger,
    outline = NibiColors.border,
    outlineVariant = NibiColors.border,
    scrim = NibiColors.scrim,
    inverseSurface = NibiColors.textPrimary,
    inverseOnSurface = NibiColors.background,
    surfaceContainerLowest = NibiColors.background,
    surfaceContainerLow = NibiColors.backgroundSecondary,
    surfaceContainer = NibiColors.surface,
    surfaceContainerHigh = NibiColors.surfaceElevated,
    surfaceContainerHighest = NibiColors.surfaceElevated,
    surfaceBright = NibiColors.surfaceElevated,
    surfaceDim = NibiColors.background,
)

@Composable
fun NibiTheme(content: @Composable () -> Unit) {
    // The provider sits outside MaterialTheme, so everything in content, including Material
    // components, sees the same palette.
    CompositionLocalProvider(LocalNibiColors provides NibiColors) {
        MaterialTheme(
            colorScheme = NibiColorScheme,
            shapes = shapes,
            typography = typography,
            content = content,
        )
    }
}
