/*
 * Draws a conversation menu over its parent Box: a dimming scrim plus a card pinned to the top-end
 * corner, both shown and hidden together by the visible flag. The caller supplies the ordered
 * rows, and each row value maps to a fixed icon, label and style. Taps leave through callbacks:
 * the mute row sends the flipped muted value to onMutedChange, every other row passes itself to
 * onRow, and the scrim and system back both call onDismiss. The panel keeps no state of its own,
 * so the caller must update visible and muted for any change to show.
 */
package app.pritanix.feature.conversations

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.nibiScrimClick

@Composable
fun BoxScope.ConversationMenuPanel(
    visible: Boolean,
    rows: List<ConversationMenuRow>,
    muted: Boolean,
    onMutedChange: (Boolean) -> Unit,
    onRow: (ConversationMenuRow) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read here because stringResource is composable and cannot be called inside the semantics
    // block below, where it names the card as a pane for accessibility services.
    val dismissLabel = stringResource(R.string.conversation_menu_title)
    // Back is intercepted only while visible, so a back press closes the menu instead of leaving
    // the screen; once visible turns false, back passes on even while the exit animation is still
    // running.
    if (visible) BackHandler(onBack = onDismiss)
    // matchParentSize covers the parent without affecting how the parent measures itself; the
    // scrim fades in over 160 ms and out over 140 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(160)),
        exit = fadeOut(tween(140)),
    ) {
        // Placed before the card so the card draws above it; a tap anywhere on the 45% black layer
        // dismisses the menu.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .nibiScrimClick(onDismiss),
        )
    }
    // The card sits below the status bar, then 60 dp lower and 12 dp in from the end; the slide
    // offset lambda returns the full width, so the card enters and leaves from one card-width
    // toward the end, alongside the fade.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .statusBarsPadding()
            .padding(top = 60.dp, end = 12.dp),
        enter = slideInHorizontally(tween(220)) { it } + fadeIn(tween(160)),
        exit = slideOutHorizontally(tween(180)) { it } + fadeOut(tween(140)),
    ) {
        // The fixed 280 dp width already falls under the 320 dp cap.
        Surface(
            modifier = Modifier
                .width(280.dp)
                .widthIn(max = 320.dp)
                .semantics { paneTitle = dismissLabel },
            shape = RoundedCornerShape(20.dp),
            color = NibiColors.surface,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, NibiColors.border),
        ) {
            Column(Modifier.padding(vertical = 6.dp)) {
                // The index check keeps a divider from appearing at the very top when the list
                // starts with a destructive row; each destructive row after the first gets its own
                // divider, so two in a row are both separated.
                rows.forEachIndexed { index, row ->
                    if (index > 0 && row.destructive) HorizontalDivider(color = NibiColors.border)
                    when (row) {
                        // The Switch has onCheckedChange set to null, so it only shows state and
                        // the whole row takes the tap; with muted true, a tap sends false.
                        // stateText plus trailing make MenuRow report this row as a switch.
                        ConversationMenuRow.MUTE -> MenuRow(
                            icon = NibiIcons.bell,
                            label = stringResource(R.string.conversation_menu_mute),
                            onClick = { onMutedChange(!muted) },
                            stateText = stringResource(if (muted) R.string.common_on else R.string.common_off),
                            trailing = {
                                Switch(
                                    checked = muted,
                                    onCheckedChange = null,
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = NibiColors.onMoss,
                                        checkedTrackColor = NibiColors.moss,
                                        uncheckedThumbColor = NibiColors.textSecondary,
                                        uncheckedTrackColor = NibiColors.surfaceElevated,
                                        uncheckedBorderColor = NibiColors.border,
                                    ),
                                )
                            },
                        )
                        ConversationMenuRow.PROPOSE_PARTNER -> MenuRow(
                            icon = NibiIcons.heart,
                            label = stringResource(R.string.conversation_menu_propose),
                            onClick = { onRow(row) },
                        )
                        // Dimmed, with a check mark, but still clickable: it forwards itself to
                        // onRow like the plain rows.
                        ConversationMenuRow.PROPOSAL_SENT -> MenuRow(
                            icon = NibiIcons.heart,
                            label = stringResource(R.string.conversation_menu_proposal_sent),
                            dim = true,
                            trailing = {
                                Text(
                                    "✓",
                                    color = NibiColors.textSecondary,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            },
                            onClick = { onRow(row) },
                        )
                        ConversationMenuRow.VIEW_MEMBERS -> MenuRow(
                            icon = NibiIcons.users,
                            label = stringResource(R.string.conversation_menu_view_members),
                            onClick = { onRow(row) },
                        )
                        // danger tinting is set per branch here, apart from the destructive
                        // property that draws the dividers, so the two must be kept in step.
                        ConversationMenuRow.REMOVE_FRIEND -> MenuRow(
                            icon = NibiIcons.userMinus,
                            label = stringResource(R.string.conversation_menu_remove_friend),
                            danger = true,
                            onClick = { onRow(row) },
                        )
                        ConversationMenuRow.REMOVE_PARTNER -> MenuRow(
                            icon = NibiIcons.userMinus,
                            label = stringResource(R.string.conversation_menu_remove_partner),
                            danger = true,
                            onClick = { onRow(row) },
                        )
                        ConversationMenuRow.LEAVE_GROUP -> MenuRow(
                            icon = NibiIcons.logOut,
                            label = stringResource(R.string.conversation_menu_leave_group),
                            danger = true,
                            onClick = { onRow(row) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lists the rows that get a divider above them; it names the same three rows that pass danger =
 * true.
 */
private val ConversationMenuRow.destructive: Boolean
    get() = this == ConversationMenuRow.REMOVE_FRIEND ||
        this == ConversationMenuRow.REMOVE_PARTNER ||
        this == ConversationMenuRow.LEAVE_GROUP

/**
 * Lays out one tappable menu line: icon, label filling the middle, and an optional trailing slot,
 * with color and accessibility role chosen from the flags.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    danger: Boolean = false,
    dim: Boolean = false,
    stateText: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // danger wins over dim when both are set; icon and label share this tint.
    val tint = when {
        danger -> NibiColors.danger
        dim -> NibiColors.textSecondary
        else -> NibiColors.textPrimary
    }
    // The state description is attached only when stateText is given, so the mute row announces
    // the on or off string and the other rows announce nothing extra.
    val stateModifier = if (stateText != null) Modifier.semantics { stateDescription = stateText } else Modifier
    // The row is at least 56 dp tall. Its role is a switch only when both trailing and stateText
    // are present; the proposal-sent row has a trailing check but no stateText, so it stays a
    // button.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(
                role = if (trailing != null && stateText != null) Role.Switch else Role.Button,
                onClick = onClick,
            )
            .then(stateModifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the label text beside the icon already names the action.
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the label take all leftover width, which pushes any trailing content to
        // the end edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = tint,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Rows without trailing content end right after the label.
        trailing?.invoke()
    }
}
