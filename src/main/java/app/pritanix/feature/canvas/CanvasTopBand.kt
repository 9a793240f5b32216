/*
 * Draws a 56 dp strip across the top of the canvas screen, with a close icon at the start and the
 * caller's actions at the end. Both children sit in one Box and are placed by alignment, so they
 * do not share a Row's layout.
 */
package app.pritanix.feature.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons

/**
 * The band above the paper: a close button on the left and the screen's [actions] on the right.
 */
@Composable
fun CanvasTopBand(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The background comes before statusBarsPadding, so the secondary colour also fills the area
    // behind the status bar. The height comes after the padding, so the 56 dp applies below the
    // inset and the band's total height is the inset plus 56 dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(NibiColors.backgroundSecondary)
            .statusBarsPadding()
            .height(56.dp),
    ) {
        // The close button is aligned to the centre-start of the Box and the actions Row to the
        // centre-end, each 4 dp in from its edge.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp)) {
            // The shared close string is the icon's content description, so screen readers
            // announce the button.
            Icon(NibiIcons.x, contentDescription = stringResource(R.string.common_close), tint = NibiColors.textPrimary)
        }
        Row(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
        )
    }
}
