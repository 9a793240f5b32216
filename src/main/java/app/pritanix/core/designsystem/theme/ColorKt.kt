/*
 * Provides the NibiColors palette as a static composition local, defaulting to it.
 */
package app.pritanix.core.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalNibiColors = staticCompositionLocalOf { NibiColors }
