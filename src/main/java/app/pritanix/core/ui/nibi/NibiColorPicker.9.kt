package app.pritanix.core.ui.nibi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors

// Round button with a dashed outline and a plus icon.
@Composable
private fun AddTile(enabled: Boolean, onClick: () -> Unit) {
    // Read here, since stringResource can't be called inside the semantics lambda.
    val addHint = stringResource(R.string.colour_picker_add_tile)
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, enabled = enabled, onClick = onClick)
            .semantics { contentDescription = addHint },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is centred on the path, so the 1dp inset keeps the 1.5dp ring inside the
            // box: 38dp gives radius 18dp, reaching 18.75dp.
            drawCircle(
                color = if (enabled) NibiColors.textSecondary else NibiColors.textMuted,
                radius = size.minDimension / 2f - 1.dp.toPx(),
                style = Stroke(
                    width = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
                ),
            )
        }
        Icon(
            imageVector = NibiIcons.plus,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (enabled) NibiColors.textPrimary else NibiColors.textMuted,
        )
    }
}

@Composable
private fun PickerSwatch(
    colour: Int,
    selected: Boolean,
    description: String,
    size: Int = 34,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .then(if (selected) Modifier.border(2.dp, Color.White, CircleShape) else Modifier)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                contentDescription = description
                // `this.` is needed because the parameter shadows the semantics property.
                this.selected = selected
            }
            .padding(if (selected) 4.dp else 0.dp)
            .clip(CircleShape)
            .background(Color(colour)),
    )
}
