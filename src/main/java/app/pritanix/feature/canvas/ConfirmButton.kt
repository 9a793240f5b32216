/*
 * Renders a 64 dp circle whose whole surface is the tap target. The single busy flag does two
 * things: it disables the click and swaps the check icon for a spinner. Callers can therefore
 * block repeat confirms by holding busy true while their work runs.
 */
package app.pritanix.feature.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons

/**
 * The round moss button that confirms; while [busy] it shows a spinner and takes no taps.
 */
@Composable
fun ConfirmButton(
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = stringResource(R.string.common_save),
) {
    // The clip comes before the background and clickable, so the moss fill and the press
    // indication are both circular. While busy, onClick cannot fire. The semantics block puts
    // label on the whole box, which is why the icon below passes no description.
    Box(
        modifier = modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(NibiColors.moss)
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Only one of spinner or check is ever shown, and the 64 dp box keeps the same size in
        // both states.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = NibiColors.onMoss)
        } else {
            // The description is null because the enclosing box already announces label.
            Icon(NibiIcons.check, contentDescription = null, modifier = Modifier.size(30.dp), tint = NibiColors.onMoss)
        }
    }
}
