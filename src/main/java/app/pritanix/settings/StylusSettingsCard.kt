package app.pritanix.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiCard
import app.pritanix.core.ui.nibi.NibiSectionHeader
import app.pritanix.core.ui.orUnnamed
import app.pritanix.domain.stylus.SPenEjectAction
import app.pritanix.domain.stylus.effectiveEjectAction
import app.pritanix.feature.canvas.stylus.StylusViewModel
import app.pritanix.spen.SPenSupport

/**
 * Settings section for the stylus — hover preview, button shortcuts, the S Pen EJECT action and its
 * target chat, plus an Air Command hint on Samsung devices.
 *
 * It owns its own [StylusViewModel] (provided by Hilt by default).
 *
 * Hidden entirely unless the device has an S Pen or a stylus has been seen.
 */
@Composable
fun StylusSettingsSection(viewModel: StylusViewModel = hiltViewModel()) {
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembered so the hardware check runs once per composition, not on every recomposition.
    val hasSPen = remember { SPenSupport.of(context).hasSPen() }
    // Without an S Pen the section is only shown once a stylus has been seen.
    if (!settings.stylusSeen && !hasSPen) return

    // The comparison ignores case because the manufacturer string's casing is not fixed.
    val isSamsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    NibiSectionHeader(title = stringResource(R.string.stylus_header))
    NibiCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier =
                Modifier
                    .padding(horizontal = 20.dp, vertical = 4.dp),
        ) {
            ToggleRow(
                label = stringResource(R.string.stylus_hover_preview),
                checked = settings.hoverPreview,
                onChange = viewModel::setHoverPreview,
            )
            HorizontalDivider(color = NibiColors.border)
            ToggleRow(
                label = stringResource(R.string.stylus_button_shortcuts),
                checked = settings.buttonShortcuts,
                onChange = viewModel::setButtonShortcuts,
            )
            // EJECT needs an actual S Pen, not any stylus — so it's gated on hasSPen,
            // not merely "a stylus was seen".
            if (hasSPen) {
                HorizontalDivider(color = NibiColors.border)
                EjectRow(chosen = settings.ejectAction, onChoose = viewModel::setEjectAction)
                HorizontalDivider(color = NibiColors.border)
                // Chats are collected only inside the S Pen branch, so the subscription exists
                // only while the chat row is shown.
                val chats by viewModel.chats.collectAsStateWithLifecycle()
                EjectChatRow(
                    selectedId = settings.ejectConversationId,
                    chats = chats,
                    onChoose = viewModel::setEjectConversation,
                )
            }

            // The Air Command hint only applies to Samsung devices.
            if (isSamsung) {
                Text(
                    text = stringResource(R.string.stylus_air_command_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = NibiColors.textSecondary,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(role = Role.Switch) { onChange(!checked) }
                .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = NibiColors.textPrimary,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
        )
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors =
                SwitchDefaults.colors(
                    checkedThumbColor = NibiColors.onMoss,
                    checkedTrackColor = NibiColors.moss,
                    uncheckedThumbColor = NibiColors.textSecondary,
                    uncheckedTrackColor = NibiColors.surfaceElevated,
                    uncheckedBorderColor = NibiColors.border,
                ),
        )
    }
}

/**
 * The EJECT setting as a tap-to-open menu (not a Switch), with a blocked-state: choosing
 * [SPenEjectAction.OPEN] without "Appear on top" being granted shows a red note and opens the system
 * permission screen.
 */
@Composable
private fun EjectRow(
    chosen: SPenEjectAction?,
    onChoose: (SPenEjectAction) -> Unit,
) {
    val context = LocalContext.current
    // This is only the initial read. The resume effect below refreshes it, so the value is at most
    // one pause/resume old.
    var canAppearOnTop by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    // Re-check "Appear on top" whenever we return to this screen (e.g. from the permission page) and
    // pick up any grant/revoke that happened outside this screen.
    LifecycleResumeEffect(Unit) {
        canAppearOnTop = Settings.canDrawOverlays(context)
        // LifecycleResumeEffect requires this block. There is nothing to undo on pause, because
        // the next resume reads the permission again.
        onPauseOrDispose { }
    }
    // The row label and the blocked note use this result, not the stored choice. The two can
    // differ while the overlay grant is missing.
    val effective = effectiveEjectAction(chosen, canAppearOnTop)
    var open by remember { mutableStateOf(false) }

    // The Box anchors the DropdownMenu to the top-start of the row it belongs to.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(role = Role.DropdownList) { open = true }
                    .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f).padding(end = 12.dp),
            ) {
                Text(
                    text = stringResource(R.string.stylus_eject_label),
                    style = MaterialTheme.typography.bodyLarge,
                    color = NibiColors.textPrimary,
                )
                // Blocked-state: the chosen OPEN can't fire without "Appear on top" → red note,
                // tap to grant it in the system screen.
                if (effective == SPenEjectAction.OPEN && !canAppearOnTop) {
                    Text(
                        text = stringResource(R.string.stylus_eject_needs_overlay),
                        style = MaterialTheme.typography.bodySmall,
                        color = NibiColors.danger,
                        modifier = Modifier.clickable { askToAppearOnTop(context) },
                    )
                }
            }
            Text(
                text = stringResource(effective.label()),
                style = MaterialTheme.typography.bodyMedium,
                color = NibiColors.moss,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Menu order follows the enum's declaration order.
            SPenEjectAction.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(stringResource(option.label())) },
                    onClick = {
                        open = false
                        onChoose(option)
                        // Choosing OPEN without the grant → take the user to the permission screen.
                        if (option == SPenEjectAction.OPEN && !canAppearOnTop) askToAppearOnTop(context)
                    },
                )
            }
        }
    }
}

/**
 * The chat that notes from an EJECT land in — "No chat" or any of the offered chats, picked from a
 * menu. A selection that is no longer among the offered chats is shown as "No chat".
 */
@Composable
private fun EjectChatRow(
    selectedId: String?,
    chats: List<Pair<String, String>>,
    onChoose: (String?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // A stale id, a null id or an empty list all resolve to null here, which shows "No chat". With
    // duplicate ids, the first match wins.
    val selectedTitle = chats.firstOrNull { it.first == selectedId }?.second
    val valueLabel =
        selectedTitle?.let { orUnnamed(it) } ?: stringResource(R.string.stylus_no_chat)

    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(role = Role.DropdownList) { open = true }
                    .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f).padding(end = 12.dp),
            ) {
                Text(
                    text = stringResource(R.string.stylus_new_note_for),
                    style = MaterialTheme.typography.bodyLarge,
                    color = NibiColors.textPrimary,
                )
                Text(
                    text = stringResource(R.string.stylus_only_unlocked),
                    style = MaterialTheme.typography.bodySmall,
                    color = NibiColors.textSecondary,
                )
            }
            Text(
                text = valueLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = NibiColors.moss,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // This entry always comes first and stores null, which clears any selection.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.stylus_no_chat)) },
                onClick = {
                    open = false
                    onChoose(null)
                },
            )
            chats.forEach { (id, title) ->
                DropdownMenuItem(
                    text = { Text(orUnnamed(title)) },
                    onClick = {
                        open = false
                        onChoose(id)
                    },
                )
            }
        }
    }
}

/**
 * The when is exhaustive with no else branch, so a new enum value fails to compile until it gets a
 * label here.
 */
private fun SPenEjectAction.label(): Int =
    when (this) {
        SPenEjectAction.NONE -> {
            R.string.stylus_eject_none
        }

        SPenEjectAction.OPEN -> {
            R.string.stylus_eject_open
        }

        SPenEjectAction.NOTIFY -> {
            R.string.stylus_eject_notify
        }
    }

/**
 * Opens the system "Appear on top" (SYSTEM_ALERT_WINDOW) grant page for our package, so the EJECT
 * "open" action can show the app over another app.
 */
private fun askToAppearOnTop(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        ),
    )
}
