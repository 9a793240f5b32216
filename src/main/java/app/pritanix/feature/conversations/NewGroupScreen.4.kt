package app.pritanix.feature.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.domain.invitation.Relationship
import app.pritanix.domain.invitation.RelationshipType

// One selectable contact row: a clickable, labelled row with an avatar, the
// contact's name, an optional partner marker, and a check box.
@Composable
private fun ContactChoiceRow(contact: Relationship, checked: Boolean, onToggle: () -> Unit) {
    // A blank display name falls back to a generic label, so the avatar and title are never empty.
    val name = contact.peerDisplayName.ifBlank { stringResource(R.string.common_someone) }
    // The labels are read here because stringResource is composable and cannot be called inside
    // the non-composable semantics block below.
    val selectedStateLabel = stringResource(R.string.common_selected)
    val notSelectedStateLabel = stringResource(R.string.common_not_selected)
    // Expose the row as a labelled checkbox: a screen-reader names the contact and
    // announces its checked/selected state rather than reading unlabelled children.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .semantics(mergeDescendants = true) {
                // The clickable is given no toggle state, so this description is what tells a
                // screen reader whether the row is checked.
                stateDescription = if (checked) selectedStateLabel else notSelectedStateLabel
            }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NibiAvatar(displayName = name, sizeDp = 40.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the name column take the leftover width, which pushes the check box to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleSmall, color = NibiColors.textPrimary)
            if (contact.type == RelationshipType.PARTNER) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no description because the "partner" text beside it carries the
                    // meaning in the merged row.
                    Icon(NibiIcons.HeartFilled, null, Modifier.size(11.dp), tint = NibiColors.partner)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.new_group_partner),
                        style = MaterialTheme.typography.bodySmall,
                        color = NibiColors.textSecondary,
                    )
                }
            }
        }
        // This box only draws the check box; its state reaches accessibility through the row's
        // semantics.
        Box(
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (checked) NibiColors.moss else Color.Transparent)
                .border(2.dp, if (checked) NibiColors.moss else NibiColors.textMuted, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                // Like the heart icon, the check mark has no description, since the row already
                // announces its state.
                Icon(NibiIcons.Check, null, Modifier.size(16.dp), tint = NibiColors.onMoss)
            }
        }
    }
}
