package app.pritanix.feature.invitations

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The four-colour "G" of the Google sign-in button, drawn as a ring in four arcs and a bar; shown
 * untinted.
 */
internal val googleLogo: ImageVector = ImageVector.Builder("GoogleLogo", 24.dp, 24.dp, 24f, 24f).apply {
    fun arc(colour: Long, draw: PathBuilder.() -> Unit) =
        path(stroke = SolidColor(Color(colour)), strokeLineWidth = 4f, pathBuilder = draw)
    // Counter-clockwise round a ring of radius 8 about (12, 12), from the upper right.
    arc(0xFFEA4335) { moveTo(17.66f, 6.34f); arcTo(8f, 8f, 0f, false, false, 5.07f, 8f) }
    arc(0xFFFBBC05) { moveTo(5.07f, 8f); arcTo(8f, 8f, 0f, false, false, 5.07f, 16f) }
    arc(0xFF34A853) { moveTo(5.07f, 16f); arcTo(8f, 8f, 0f, false, false, 17.66f, 17.66f) }
    arc(0xFF4285F4) { moveTo(17.66f, 17.66f); arcTo(8f, 8f, 0f, false, false, 20f, 12f); lineTo(12f, 12f) }
}.build()
