package app.pritanix.core.ui.nibi

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.ui.ColourMath
import kotlinx.coroutines.launch

/**
 * Round button over the preview colour that adds it to the palette. Disabled once [added];
 * a tap runs [onAdd], announces the result and plays a scale-pop.
 */
@Composable
private fun AddToPaletteButton(preview: Color, added: Boolean, onAdd: () -> Unit) {
    val pop = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Labels are resolved here because the click handler and semantics block run outside
    // composition, where stringResource cannot be called.
    val addedLabel = stringResource(R.string.colour_picker_added)
    val inPalette = stringResource(R.string.colour_picker_in_palette)
    val addToPalette = stringResource(R.string.colour_picker_add)
    // Dark mark on light previews, light mark on dark ones.
    val mark = if (ColourMath.luminance(preview.toArgbInt()) > 0.5) Color.Black else Color.White
    Box(
        modifier = Modifier
            .fillMaxSize(0.64f)
            .graphicsLayer {
                // Scaling inside graphicsLayer changes only drawing, so the pop never resizes the
                // layout, and reading pop.value here redraws the layer without recomposing.
                scaleX = pop.value
                scaleY = pop.value
            }
            .clip(CircleShape)
            .clickable(enabled = !added, role = Role.Button) {
                onAdd()
                view.announceForAccessibility(addedLabel)
                // Both steps run in one coroutine: grow to 1.25, then settle back to 1; a newer
                // animateTo on the same Animatable cancels one still running.
                scope.launch {
                    pop.animateTo(1.25f)
                    pop.animateTo(1f)
                }
            }
            .semantics {
                // The spoken label follows added because the icon below carries no description of
                // its own.
                contentDescription = if (added) inPalette else addToPalette
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(mark.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (added) NibiIcons.Check else NibiIcons.Plus,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = mark.copy(alpha = 0.85f),
            )
        }
    }
}
