/*
 * Holds the app's fixed dark palette as one singleton of Compose colors; ThemeKt maps these into
 * the Material color scheme, and LocalNibiColors gives composables the same object.
 */
package app.pritanix.core.designsystem.theme

import androidx.compose.ui.graphics.Color

object NibiColors {
    val background = Color(0xFF0D100E)
    val backgroundSecondary = Color(0xFF121613)
    val surface = Color(0xFF171C18)
    val surfaceElevated = Color(0xFF1D231E)
    val border = Color(0xFF2A312B)

    val textPrimary = Color(0xFFF2F5F1)
    val textSecondary = Color(0xFFA8B0A9)
    val textMuted = Color(0xFF747C75)

    val moss = Color(0xFFA6D96A)
    val mossSecondary = Color(0xFF739A54)
    val mossDeep = Color(0xFF35512F)
    /**
     * Same value as background.
     */
    val onMoss = Color(0xFF0D100E)

    val partner = Color(0xFFF0707F)
    val partnerSoft = Color(0xFFF2A7AE)

    val danger = Color(0xFFE5645A)
    val warning = Color(0xFFE8B04A)

    val paper = Color(0xFFF6F3EA)
    /**
     * Only entry that is partly transparent.
     */
    val scrim = Color(0x8C000000)
}
