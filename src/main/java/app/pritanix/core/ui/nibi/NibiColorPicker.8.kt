package app.pritanix.core.ui.nibi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors

// Empty slot: a white disc with a dashed translucent-black ring just inside its edge.
internal fun DrawScope.drawEmptySlot(): Unit {
    // The 1dp stroke is centred on r, so it spans r−0.5dp to r+0.5dp and stays inside the disc. On
    // a 24dp canvas r is 11dp and the ring covers 10.5–11.5dp of a 12dp radius.
    val r = size.minDimension / 2f - 1.dp.toPx()
    drawCircle(
        color = Color.White,
        radius = size.minDimension / 2f,
    )
    // Drawn after the white fill so the dashes sit on top; each dash is 4dp on and 3dp off.
    drawCircle(
        color = Color(0x55000000),
        radius = r,
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                phase = 0f,
            ),
        ),
    )
}

/**
 * A 36dp circular icon button. [description] is set as the node's content description
 * and [active] as its selected state.
 */
@Composable
private fun RoundButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
    turn: Float = 0f,
    tint: Color = NibiColors.textPrimary,
) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            // An active button picks up the mossDeep background to show the toggled state.
            .background(if (active) NibiColors.mossDeep else NibiColors.surface)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) {
                contentDescription = description
                selected = active
            },
        contentAlignment = Alignment.Center,
    ) {
        // The Box semantics already carry the description, so a null here keeps screen readers
        // from announcing the button twice.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp).rotate(turn),
            tint = if (enabled) tint else NibiColors.textMuted,
        )
    }
}

@Composable
private fun BoxScope.RemoveBadge(): Unit {
    // Needs BoxScope so it can align to the parent's top-end corner; the 10dp icon leaves a 2dp
    // margin inside the 14dp disc.
    Box(
        modifier = Modifier.align(Alignment.TopEnd).size(14.dp).clip(CircleShape)
            .background(NibiColors.danger),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = NibiIcons.x,
            contentDescription = stringResource(R.string.colour_picker_remove),
            modifier = Modifier.size(10.dp),
            tint = Color.White,
        )
    }
}
