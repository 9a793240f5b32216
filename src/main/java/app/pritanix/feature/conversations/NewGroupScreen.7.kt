package app.pritanix.feature.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons

// StepFooter draws the footer of the new group steps: the action slot, then a row of step
// markers joined by dividers, each with its number or check mark and its label.
// Members used here, declared in other parts of the file:
//   private fun stepSemantics(index: Int, step: Int, stepStates: List<String>, semantics: SemanticsPropertyReceiver)

@Composable
private fun StepFooter(step: Int, action: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        action()
        Spacer(Modifier.height(18.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            val done = stringResource(R.string.new_group_step_done)
            val current = stringResource(R.string.new_group_step_current)
            val notYet = stringResource(R.string.new_group_step_not_yet)
            val stepStates = listOf(done, current, notYet)
            val labels = listOf(
                stringResource(R.string.new_group_step_name),
                stringResource(R.string.new_group_step_members),
                stringResource(R.string.new_group_step_picture),
            )
            labels.forEachIndexed { index, label ->
                if (index > 0) {
                    // A divider comes only before the second and third markers. It turns moss once
                    // the marker it leads into is reached, so for step 1 only the first divider is
                    // moss.
                    HorizontalDivider(
                        modifier = Modifier.weight(1f).padding(top = 12.dp),
                        color = if (index <= step) NibiColors.moss else NibiColors.border,
                    )
                }
                Column(
                    modifier = Modifier.width(64.dp).semantics(mergeDescendants = true) {
                        stepSemantics(index, step, stepStates, this)
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(24.dp).clip(CircleShape).background(
                            if (index <= step) NibiColors.moss else NibiColors.surfaceElevated,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // step is a zero-based index. Markers before it show a check, the marker
                        // at it shows its number on moss, and later ones show a grey number. A
                        // step below 0 leaves every marker unreached; a step of 3 or more checks
                        // all three.
                        if (index < step) {
                            Icon(
                                NibiIcons.check,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = NibiColors.onMoss,
                            )
                        } else {
                            Text(
                                "${index + 1}",
                                style = MaterialTheme.typography.labelMedium,
                                color = if (index == step) NibiColors.onMoss else NibiColors.textSecondary,
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        label,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (index == step) NibiColors.moss else NibiColors.textSecondary,
                    )
                }
            }
        }
    }
}
