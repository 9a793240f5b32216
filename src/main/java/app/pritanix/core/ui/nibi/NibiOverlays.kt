/*
 * Provides the overlay building blocks: an animated add/close FAB, a dismissable action menu, and
 * a confirm-or-cancel card that can be used alone or inside a dialog. NibiActionOverlay draws a
 * scrim and a scaling panel in the caller's BoxScope. The panel renders NibiOverlayCard, which
 * renders one OverlayRow per NibiOverlayRow. NibiConfirmDialog passes every argument on to
 * NibiConfirmCard and only adds the window and busy-gated dismissal. No state is kept here: the
 * expanded, visible and busy flags all come from the caller, which must flip them in its own
 * callbacks.
 */
package app.pritanix.core.ui.nibi

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors

/** Diameter of the primary "add" FAB. */
val NibiFabSize: Dp = 64.dp

/**
 * The primary action: a 64dp "+" FAB that rotates to a close "x" when
 * [expanded].
 */
@Composable
fun NibiFab(
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    collapsedDescription: String = stringResource(R.string.common_fab_add),
    expandedDescription: String = stringResource(R.string.common_fab_close_menu),
) {
    // The colour moves over 180ms toward the elevated surface when expanded and back to moss when
    // collapsed. A toggle in mid-animation starts from the current colour, not from either end.
    val container by animateColorAsState(
        targetValue = if (expanded) NibiColors.surfaceElevated else NibiColors.moss,
        animationSpec = tween(180),
        label = "fab-colour",
    )
    // The rotation uses the same 180ms tween as the colour, so the spin and the colour change
    // finish together.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = tween(180),
        label = "fab-rotation",
    )

    // Surface's onClick makes the whole 64dp circle the touch target. The semantics block gives it
    // its only spoken label, because the Icon inside passes a null contentDescription.
    Surface(
        onClick = onClick,
        modifier =
            modifier
                .size(NibiFabSize)
                .semantics { contentDescription = if (expanded) expandedDescription else collapsedDescription },
        shape = CircleShape,
        color = container,
        shadowElevation = 6.dp,
        // Only the expanded state gets a border.
        border = if (expanded) BorderStroke(1.dp, NibiColors.border) else null,
    ) {
        // Worked rotation: on expand, rotation runs from 0 to 90. The "+" spins from 0 to 90
        // degrees, while the "x" uses rotation - 90 and so turns from -90 to 0, ending upright.
        // The 150ms glyph fade is shorter than the 180ms spin, so the swap finishes before the
        // turn does.
        Box(contentAlignment = Alignment.Center) {
            // Cross-fade between the two glyphs while the rotation runs.
            Crossfade(targetState = expanded, animationSpec = tween(150), label = "fab-glyph") { open ->
                Icon(
                    imageVector = if (open) NibiIcons.X else NibiIcons.Plus,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .size(30.dp)
                            .rotate(if (open) rotation - 90f else rotation),
                    // onMoss on the collapsed moss surface, textPrimary on the
                    // elevated expanded surface.
                    tint = if (open) NibiColors.textPrimary else NibiColors.onMoss,
                )
            }
        }
    }
}

/**
 * A menu overlay: a scrim plus an action panel that scales out of
 * [transformOrigin], or out of its centre when [centred].
 */
@Composable
fun BoxScope.NibiActionOverlay(
    visible: Boolean,
    rows: List<NibiOverlayRow>,
    onDismiss: () -> Unit,
    bottomOffset: Dp,
    title: String = stringResource(R.string.common_menu),
    transformOrigin: TransformOrigin = TransformOrigin(1f, 1f),
    footer: (@Composable () -> Unit)? = null,
    centred: Boolean = false,
    initialScale: Float = 0.9f,
) {
    // A centred panel scales from its centre; otherwise from the caller's origin.
    val origin = if (centred) TransformOrigin.Center else transformOrigin

    // Back closes the menu while it is shown.
    if (visible) {
        // The handler is only composed while visible. Once the menu hides, a back press falls
        // through to whatever handler sits beneath it.
        BackHandler(onBack = onDismiss)
    }

    // Scrim: tapping it dismisses the menu.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(160)),
        exit = fadeOut(tween(140)),
    ) {
        // The scrim is composed before the panel, so in the Box it draws underneath it. Taps on
        // the panel therefore land on the panel, not on the scrim.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(NibiColors.scrim)
                    .nibiScrimClick(onDismiss),
        )
    }

    // scaleIn/scaleOut with an explicit transform origin = opens out of [origin].
    val panelEnter =
        fadeIn(tween(180)) +
            scaleIn(
                animationSpec = tween(if (initialScale < 0.5f) 240 else 180),
                initialScale = initialScale,
                transformOrigin = origin,
            )
    // Exit only shrinks to 0.94 over 140ms. Enter grows from initialScale, taking 240ms when that
    // is below 0.5 (for example 0.3) and 180ms otherwise (for example the default 0.9), so a
    // longer growth gets more time.
    val panelExit =
        fadeOut(tween(140)) +
            scaleOut(
                animationSpec = tween(140),
                targetScale = 0.94f,
                transformOrigin = origin,
            )

    // Centred, or anchored at the bottom above [bottomOffset]; 16dp side margins either way.
    val panelModifier =
        if (centred) {
            // Padding is applied before fillMaxWidth, so the panel is the parent width minus 32dp.
            Modifier.align(Alignment.Center).padding(horizontal = 16.dp).fillMaxWidth()
        } else {
            // The bottom padding of bottomOffset lifts the panel's lower edge that far above the
            // bottom of the Box.
            Modifier.align(Alignment.BottomCenter)
                .padding(start = 16.dp, end = 16.dp, bottom = bottomOffset)
                .fillMaxWidth()
        }

    // AnimatedVisibility keeps the card composed until the exit animation ends, so rows still
    // render briefly after visible turns false.
    AnimatedVisibility(
        visible = visible,
        modifier = panelModifier,
        enter = panelEnter,
        exit = panelExit,
    ) {
        NibiOverlayCard(rows = rows, title = title, footer = footer)
    }
}

/**
 * The menu card: one row per [NibiOverlayRow] (a 64dp icon disc, a title with an
 * optional helper line, and an optional attention dot), separated by a
 * [HorizontalDivider], followed by an optional [footer].
 */
@Composable
fun NibiOverlayCard(
    rows: List<NibiOverlayRow>,
    title: String,
    modifier: Modifier = Modifier,
    footer: (@Composable () -> Unit)? = null,
) {
    // The title is only set as the pane's accessibility title; nothing in the card draws it as
    // text.
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .semantics { paneTitle = title },
        shape = RoundedCornerShape(28.dp),
        color = NibiColors.surface,
        shadowElevation = 12.dp,
        border = BorderStroke(1.dp, NibiColors.border),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // A divider goes only before rows after the first, so n rows get n - 1 dividers. An
            // empty list leaves just the padding and the footer.
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    HorizontalDivider(thickness = 1.dp, color = NibiColors.border)
                }
                OverlayRow(row = row)
            }
            // The footer follows the last row directly, with no divider before it.
            footer?.invoke()
        }
    }
}

/**
 * Draws one menu row. A row with enabled false ignores clicks and mutes its icon tint and title.
 * The 88dp minimum height equals the 64dp disc plus 12dp padding above and below.
 */
@Composable
private fun OverlayRow(row: NibiOverlayRow) {
    // clip comes before clickable so the press ripple stays inside the 16dp rounded shape. Padding
    // comes after clickable so the padded area still responds to taps.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 88.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable(enabled = row.enabled, role = Role.Button, onClick = row.onClick)
                .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box stacks the disc and, above it, an optional dot in the disc's top-end corner.
        Box(contentAlignment = Alignment.TopStart) {
            NibiIconDisc(
                icon = row.icon,
                size = 64.dp,
                tint = if (row.enabled) NibiColors.moss else NibiColors.textMuted,
            )
            // The attention value is used as the dot's fill colour. The 2dp ring in the surface
            // colour is drawn inside the 14dp circle, setting the dot apart from the disc edge.
            if (row.attention != null) {
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(row.attention)
                            .border(2.dp, NibiColors.surface, CircleShape),
                )
            }
        }
        Spacer(Modifier.width(20.dp))
        // weight(1f) gives the text column all width left after the 64dp disc and the 20dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                row.title,
                style = MaterialTheme.typography.titleMedium,
                color = if (row.enabled) NibiColors.textPrimary else NibiColors.textMuted,
            )
            // The helper keeps the secondary colour even when the row is disabled; only the title
            // changes colour.
            if (row.helper != null) {
                Text(
                    row.helper,
                    style = MaterialTheme.typography.bodyLarge,
                    color = NibiColors.textSecondary,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

/**
 * Shows a [NibiConfirmCard] inside a [Dialog]; dismissal is ignored while [busy].
 * [destructive] selects the destructive confirm treatment. [stacked] lays confirm
 * over cancel, both full width; the default is a side-by-side cancel + confirm.
 */
@Composable
fun NibiConfirmDialog(
    title: String,
    body: String?,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = true,
    stacked: Boolean = false,
    busy: Boolean = false,
    error: String? = null,
    cancelLabel: String = stringResource(R.string.common_cancel),
    header: (@Composable () -> Unit)? = null,
) {
    // While busy, back presses and outside taps are swallowed here, and the card separately
    // disables its cancel button. usePlatformDefaultWidth = false lets the card span the window
    // minus 24dp on each side.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The Dialog supplies the scrim and pane; the card supplies the material.
        NibiConfirmCard(
            title = title,
            body = body,
            confirmLabel = confirmLabel,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            modifier = Modifier.padding(horizontal = 24.dp),
            destructive = destructive,
            stacked = stacked,
            busy = busy,
            error = error,
            cancelLabel = cancelLabel,
            header = header,
        )
    }
}

/**
 * A confirm-or-cancel card on its own, for call sites that host it themselves.
 * [NibiConfirmDialog] is this card inside a `Dialog`.
 */
@Composable
fun NibiConfirmCard(
    title: String,
    body: String?,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = true,
    stacked: Boolean = false,
    busy: Boolean = false,
    error: String? = null,
    cancelLabel: String = stringResource(R.string.common_cancel),
    header: (@Composable () -> Unit)? = null,
) {
    // fillMaxWidth is chained after the caller's modifier, so the caller's padding narrows the
    // card instead of being overridden.
    NibiCard(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
    ) {
        // In stacked mode the children are centred and the title and body texts are
        // centre-aligned. Otherwise everything starts at the left edge.
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = if (stacked) Alignment.CenterHorizontally else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The optional header is placed first, above the title, and gets the same 8dp spacing
            // as the other children.
            header?.invoke()
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = NibiColors.textPrimary,
                textAlign = if (stacked) TextAlign.Center else TextAlign.Start,
            )
            if (body != null) {
                Text(
                    body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = NibiColors.textSecondary,
                    textAlign = if (stacked) TextAlign.Center else TextAlign.Start,
                )
            }
            // The error text sets no textAlign, unlike the title and body, and is shown in the
            // danger colour whenever it is non-null.
            if (error != null) {
                Text(
                    error,
                    style = MaterialTheme.typography.bodyMedium,
                    color = NibiColors.danger,
                )
            }
            // With the 8dp arrangement on both sides, this 4dp spacer leaves 20dp above the
            // buttons, against 8dp between the texts.
            Spacer(Modifier.size(4.dp))
            if (stacked) {
                // The lambda makes the danger-or-primary choice once and takes the modifier as a
                // parameter. The full width is supplied at the call below.
                val confirm = @Composable { m: Modifier ->
                    if (destructive) {
                        NibiDangerButton(
                            text = confirmLabel,
                            onClick = onConfirm,
                            modifier = m,
                            loading = busy,
                        )
                    } else {
                        NibiPrimaryButton(
                            text = confirmLabel,
                            onClick = onConfirm,
                            modifier = m,
                            loading = busy,
                        )
                    }
                }
                confirm(Modifier.fillMaxWidth())
                // The cancel button is disabled while busy, matching the dialog's ignored dismiss
                // requests. The confirm button instead receives busy as its loading flag.
                NibiSecondaryButton(
                    text = cancelLabel,
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    shape = RoundedCornerShape(50),
                )
            } else {
                // Cancel sits on the left and confirm on the right. Both take weight(1f), so they
                // split the width equally after the 10dp gap.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    NibiSecondaryButton(
                        text = cancelLabel,
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                        shape = RoundedCornerShape(50),
                    )
                    // This is the same destructive choice as in the stacked branch, here with a
                    // weighted modifier instead of full width.
                    if (destructive) {
                        NibiDangerButton(
                            text = confirmLabel,
                            onClick = onConfirm,
                            modifier = Modifier.weight(1f),
                            loading = busy,
                        )
                    } else {
                        NibiPrimaryButton(
                            text = confirmLabel,
                            onClick = onConfirm,
                            modifier = Modifier.weight(1f),
                            loading = busy,
                        )
                    }
                }
            }
        }
    }
}
