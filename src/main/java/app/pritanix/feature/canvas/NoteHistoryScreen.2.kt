package app.pritanix.feature.canvas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiBackButton
import app.pritanix.core.ui.nibi.NibiIcons

/**
 * The remove button appears only when onRemove is non-null.
 */
@Composable
private fun HistoryHeader(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    Box(Modifier.fillMaxWidth().height(64.dp)) {
        NibiBackButton(onBack, Modifier.align(Alignment.CenterStart).padding(start = 4.dp))
        if (onRemove != null) {
            // stringResource is read here, in composable scope, because the semantics block below
            // is not a composable context and cannot call it.
            val removeCd = stringResource(R.string.history_remove)
            // Clipping before clickable keeps the ripple inside the circle, and the 48dp size
            // gives a full touch target around the 22dp icon.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onRemove)
                    .semantics { contentDescription = removeCd },
                contentAlignment = Alignment.Center,
            ) {
                // No description on the icon: the enclosing Box already announces removeCd, so a
                // second label would be read twice.
                Icon(
                    NibiIcons.trash2, null,
                    Modifier.size(22.dp),
                    tint = NibiColors.textSecondary,
                )
            }
        }
        // Merging makes screen readers read title and subtitle together as one heading.
        Column(
            Modifier
                .align(Alignment.Center)
                .semantics(mergeDescendants = true) { heading() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = NibiColors.textPrimary)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = NibiColors.textSecondary)
            }
        }
    }
}
