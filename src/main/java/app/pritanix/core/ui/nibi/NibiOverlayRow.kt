package app.pritanix.core.ui.nibi

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single overlay row; [helper] and [attention] are optional.
 */
data class NibiOverlayRow(
    val icon: ImageVector,
    val title: String,
    val helper: String? = null,
    val attention: Color? = null,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
