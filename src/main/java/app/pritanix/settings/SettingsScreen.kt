/*
 * Renders the settings screen from the state that SettingsViewModel publishes and sends every user
 * action back to that view model as a method reference or a lambda. SettingsScreen lays out the
 * sections in a scroll column and shows a sign-out confirmation dialog whenever
 * state.confirmingSignOut is set. ProfileCard shows the avatar and display name and edits them: it
 * picks an image through the system media picker and switches to an editing form while
 * state.nameDraft is non-null. DevicesCard and DeviceRow list the active devices, and only the
 * current device gets a sign-out action.
 */
package app.pritanix.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiActionRow
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.NibiCard
import app.pritanix.core.ui.nibi.NibiConfirmDialog
import app.pritanix.core.ui.nibi.NibiIconDisc
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.core.ui.nibi.NibiSectionHeader
import app.pritanix.core.ui.nibi.NibiSkeleton
import app.pritanix.core.ui.nibi.NibiTextAction
import app.pritanix.core.ui.nibi.NibiTextField
import app.pritanix.core.ui.nibi.NibiTopBar
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.identity.DeviceSummary
import app.pritanix.feature.invitations.ActiveLinksSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenLiveDiagnostic: (() -> Unit)? = null,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so each
    // uiState change recomposes the screen only while it is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(modifier.fillMaxSize().safeDrawingPadding()) {
        NibiTopBar(
            title = stringResource(R.string.settings_title),
            onBack = onBack,
            titleStyle = MaterialTheme.typography.displaySmall,
            modifier = Modifier.padding(top = 8.dp),
        )
        // The scroll modifier comes before the horizontal padding, so the padding sits inside the
        // scrolled content and the scroll area still spans the full width.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        ) {
            NibiSectionHeader(stringResource(R.string.settings_profile))
            ProfileCard(state, viewModel)
            NibiSectionHeader(stringResource(R.string.settings_active_invitations))
            ActiveLinksSection()
            NibiSectionHeader(
                title = stringResource(R.string.settings_devices),
                supporting = stringResource(R.string.settings_devices_supporting),
            )
            // Sign-out taps go to requestSignOut, not to signOut; signOut is reached only through
            // the confirm dialog below.
            DevicesCard(state, viewModel::requestSignOut)
            LanguageSection()
            StylusSettingsSection()
            // The polite live region makes accessibility services announce a new error without
            // interrupting, and the retry action calls refresh.
            state.error?.let { error ->
                Text(
                    stringResource(error.describeSettings()),
                    Modifier.padding(top = 16.dp).semantics { liveRegion = LiveRegionMode.Polite },
                    NibiColors.danger, style = MaterialTheme.typography.bodyMedium,
                )
                NibiTextAction(stringResource(R.string.common_try_again), viewModel::refresh)
            }
            // The diagnostic link appears only when the caller passes a callback, and its label is
            // a literal rather than a string resource.
            if (onOpenLiveDiagnostic != null) {
                NibiTextAction(
                    "Live diagnostic",
                    onOpenLiveDiagnostic,
                    Modifier.padding(top = 24.dp),
                    color = NibiColors.textMuted,
                )
            }
            AppInfoSection()
            Spacer(Modifier.height(32.dp))
        }
    }
    // The dialog sits outside the scroll column so it does not scroll with the content, and while
    // signingOut is true it shows as busy.
    if (state.confirmingSignOut) {
        NibiConfirmDialog(
            title = stringResource(R.string.settings_sign_out_title),
            body = stringResource(
                if (state.unsentWork) R.string.settings_sign_out_unsent_body else R.string.settings_sign_out_body,
            ),
            confirmLabel = stringResource(R.string.settings_sign_out),
            onConfirm = viewModel::signOut,
            onDismiss = viewModel::dismissSignOut,
            busy = state.signingOut,
        )
    }
}

@Composable
private fun ProfileCard(state: SettingsUiState, viewModel: SettingsViewModel) {
    val replacePhoto = stringResource(R.string.settings_change_picture)
    val picture = stringResource(R.string.settings_profile_picture)
    // The picker delivers a null uri when the user cancels, and the let skips that case, so
    // setAvatar only ever receives a chosen image as a uri string.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { viewModel.setAvatar(it.toString()) } }
    val pickAvatar = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    // rememberSaveable keeps the picture menu's open flag across configuration changes such as
    // rotation.
    var pictureMenu by rememberSaveable { mutableStateOf(false) }
    NibiCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp)) {
            val profile = state.profile
            // Without a profile the card shows either a skeleton, while loading, or a failure
            // message, and return@Column skips the rest of the card.
            if (profile == null) {
                if (state.loading) Row(verticalAlignment = Alignment.CenterVertically) {
                    NibiSkeleton(Modifier.size(80.dp), CircleShape)
                    Spacer(Modifier.width(20.dp))
                    NibiSkeleton(Modifier.height(28.dp).fillMaxWidth(0.6f))
                } else Text(stringResource(R.string.settings_profile_failed), color = NibiColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                return@Column
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The bitmap reloads whenever avatarPath changes; until it loads, the avatar is
                // drawn without an image.
                val image = rememberImage(state.avatarPath)
                Box(contentAlignment = Alignment.Center) {
                    // Tapping the avatar opens the picker directly, but the tap is disabled while
                    // an avatar save is running so that two saves cannot overlap.
                    NibiAvatar(
                        profile.displayName, Modifier.clip(CircleShape).clickable(
                            enabled = !state.savingAvatar,
                            onClickLabel = replacePhoto, role = Role.Button, onClick = pickAvatar,
                        ).semantics { contentDescription = picture }, image, 80.dp,
                    )
                    // The spinner is centred over the avatar in the same Box while the avatar is
                    // saving.
                    if (state.savingAvatar) CircularProgressIndicator(
                        Modifier.size(32.dp), color = NibiColors.moss, strokeWidth = 2.dp,
                    )
                }
                Spacer(Modifier.width(20.dp))
                // The name text is hidden while a draft exists, because the text field below takes
                // its place.
                if (state.nameDraft == null) Text(
                    text = profile.displayName, color = NibiColors.textPrimary,
                    style = MaterialTheme.typography.headlineMedium, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // A non-null nameDraft means editing. The let block ends with a call that returns
            // Unit, not null, so the elvis branch runs only when nameDraft is null.
            state.nameDraft?.let { draft ->
                NibiTextField(
                    draft, viewModel::updateNameDraft, stringResource(R.string.settings_display_name),
                    Modifier.padding(top = 20.dp), NibiIcons.user, enabled = !state.savingName,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Done,
                    ),
                )
                NibiActionRow(Modifier.padding(top = 12.dp)) {
                    NibiSecondaryButton(
                        stringResource(R.string.common_cancel),
                        viewModel::cancelEditingName, Modifier.weight(1f), enabled = !state.savingName,
                    )
                    // Save stays disabled for a blank draft, such as "   ", and shows its loading
                    // state while savingName is true.
                    NibiPrimaryButton(
                        stringResource(R.string.common_save),
                        viewModel::saveName, Modifier.weight(1f), enabled = draft.isNotBlank(),
                        loading = state.savingName,
                    )
                }
            } ?: NibiActionRow(Modifier.padding(top = 20.dp)) {
                NibiSecondaryButton(
                    stringResource(R.string.settings_edit_name),
                    viewModel::startEditingName, Modifier.weight(1f), icon = NibiIcons.pencil,
                )
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The label says replace if there is either a local avatar path or a stored
                    // media id; for example, a path with no media id still shows the replace
                    // label.
                    val replace = state.avatarPath != null || profile.avatarMediaId != null
                    NibiSecondaryButton(
                        if (replace) replacePhoto else stringResource(R.string.settings_add_picture),
                        {
                            // The remove option is offered only when avatarMediaId exists; with
                            // only a local path, the tap opens the picker straight away.
                            if (profile.avatarMediaId == null) pickAvatar() else pictureMenu = true
                        }, Modifier.fillMaxWidth(),
                        icon = NibiIcons.camera, enabled = !state.savingAvatar,
                    )
                    // The menu is anchored to the Box that wraps the button, and dismissing it
                    // only clears the flag.
                    DropdownMenu(
                        pictureMenu,
                        { pictureMenu = false },
                        containerColor = NibiColors.surfaceElevated,
                    ) {
                        // The menu is closed before the picker launches, so it is not still open
                        // when the user comes back from the picker.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.settings_choose_new_picture)) },
                            onClick = {
                                pictureMenu = false
                                pickAvatar()
                            },
                        )
                        // removeAvatar is called after the menu closes, and the menu offers no
                        // undo.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.settings_remove_picture)) },
                            onClick = {
                                pictureMenu = false
                                viewModel.removeAvatar()
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DevicesCard(state: SettingsUiState, onSignOut: () -> Unit) {
    // Sorting by a Boolean in descending order puts true first, and the sort is stable; for
    // example, [A(false), B(true), C(false)] becomes [B, A, C].
    val devices = state.activeDevices.sortedByDescending { it.current }
    // DeviceRow offers sign-out only on the current device, so when no row is current, including
    // an empty list, this standalone link is the only way to start sign-out.
    if (devices.none { it.current }) NibiTextAction(
        stringResource(R.string.settings_sign_out),
        onSignOut,
        Modifier.padding(bottom = 8.dp),
        color = NibiColors.danger,
    )
    NibiCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            when {
                // While nothing has loaded yet, two placeholder rows stand in for devices.
                devices.isEmpty() && state.loading -> repeat(2) { NibiSkeleton(Modifier.fillMaxWidth().height(56.dp).padding(vertical = 8.dp)) }
                // An empty list that is not loading is treated as a failed load.
                devices.isEmpty() -> Text(
                    stringResource(R.string.settings_devices_failed),
                    Modifier.padding(vertical = 16.dp), NibiColors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                else -> devices.forEachIndexed { index, device ->
                    if (index > 0) HorizontalDivider(color = NibiColors.border)
                    // Only the current device's row shows progress, and only while sign-out is
                    // running.
                    DeviceRow(device, device.current && state.signingOut, onSignOut)
                }
            }
        }
    }
}

@Composable
private fun DeviceRow(device: DeviceSummary, working: Boolean, onSignOut: () -> Unit) {
    // The minimum height keeps rows aligned whether they have one line of text or two.
    Row(Modifier.fillMaxWidth().heightIn(min = 88.dp).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, so it has no content description and the text carries the
        // meaning.
        NibiIconDisc(
            NibiIcons.smartphone, size = 52.dp,
            tint = NibiColors.textSecondary, background = NibiColors.surfaceElevated,
            contentDescription = null,
        )
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // The current device is titled with the this-phone string and shows its own name as a
            // second line; other devices show only their name.
            Text(
                if (device.current) stringResource(R.string.settings_this_phone) else device.displayName(),
                color = NibiColors.textPrimary, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (device.current) Text(
                device.displayName(), color = NibiColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Sign-out is offered only on the row for this device.
        if (device.current) {
            // While sign-out is running, the spinner takes the place of the action, so it cannot
            // be tapped twice.
            if (working) CircularProgressIndicator(
                Modifier.size(24.dp), color = NibiColors.danger,
                strokeWidth = 2.dp,
            ) else NibiTextAction(stringResource(R.string.settings_sign_out), onSignOut, color = NibiColors.danger)
        }
    }
}

/**
 * A null or blank name falls back to a generic string; for example, a name of "  " fails takeIf,
 * which yields null, and the elvis then supplies the resource.
 */
@Composable
private fun DeviceSummary.displayName(): String = name?.takeIf { it.isNotBlank() }
    ?: stringResource(R.string.settings_android_phone)

/**
 * produceState is keyed on path: a new path cancels the running load and starts another on the IO
 * dispatcher. The previous bitmap stays until the new one arrives, and a null path sets the value
 * to null.
 */
@Composable
private fun rememberImage(path: String?): ImageBitmap? {
    val state by produceState<ImageBitmap?>(null, path) {
        value = path?.let { withContext(Dispatchers.IO) { loadBitmap(it) } }
    }
    return state
}

/**
 * Maps a DomainError to a string resource id. The when has no else branch, so each DomainError
 * kind must be matched here, and Service, Malformed and Unknown share one generic message.
 */
fun DomainError.describeSettings(): Int = when (this) {
    is DomainError.Offline -> R.string.settings_error_offline
    is DomainError.Storage -> R.string.settings_error_storage
    is DomainError.Service, is DomainError.Malformed, is DomainError.Unknown ->
        R.string.settings_error_unknown
}
