package app.pritanix.feature.canvas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind

// Swipe-to-edit hint that fades in while visible is set; it also exposes
// an accessibility action that triggers onEdit.
@Composable
private fun EditHelper(
    visible: Boolean,
    onEdit: () -> Unit,
) {
    // Read here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val editLabel = stringResource(R.string.history_edit)
    // The fixed height reserves the hint's space even while it is hidden, so surrounding content
    // does not shift as it fades in or out.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(190.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {
                        // The action lives on the animated column, so it is only offered while the
                        // hint is shown or still fading out.
                        customActions =
                            listOf(
                                CustomAccessibilityAction(
                                    label = editLabel,
                                    action = {
                                        onEdit()
                                        true
                                    },
                                ),
                            )
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Decorative only; rotating the right chevron by 90 degrees makes it point down.
                Icon(
                    NibiIcons.chevronRight,
                    contentDescription = null,
                    tint = NibiColors.textSecondary,
                    modifier = Modifier.size(26.dp).rotate(90f),
                )
                Text(
                    stringResource(R.string.history_swipe_to_edit),
                    color = NibiColors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(10.dp))
                NibiMascot(NibiMascotKind.Writing, Modifier.size(104.dp))
            }
        }
    }
}
