/*
 * Draws a four-stage create-a-group flow (name, members, picture, done) driven by one
 * NewGroupViewModel. NewGroupScreen collects the view model's NewGroupUiState, picks the stage
 * composable matching its stage, and gives each one the same modifier and back routine. Every
 * stage only reads that state and sends user actions back to the view model (setName, setQuery,
 * toggle, next, choosePicture, create, createLink), so the view model alone decides when the stage
 * changes. Local remembered flags hold only passing UI detail, such as whether the picture menu or
 * drawing canvas is open or whether the link was copied, and they are lost when their stage leaves
 * composition. Shared pieces (StepFooter, Title, Helper, Notice, GroupPicture) keep the stages
 * looking alike.
 */
package app.pritanix.feature.conversations

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.NibiQr
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.expiryInWords
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiScreen
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.core.ui.nibi.NibiTextButton
import app.pritanix.core.ui.nibi.NibiTextField
import app.pritanix.core.ui.nibi.NibiTopBar
import app.pritanix.core.ui.nibi.rememberLocalImage
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.group.GroupLink
import app.pritanix.domain.invitation.Relationship
import app.pritanix.domain.invitation.RelationshipType

/**
 * The create-a-group flow, shown one stage at a time: name, members,
 * picture, done.
 *
 * @param onLeave leaves the flow.
 * @param onFinished called with the new group's id.
 * @param onLeaveHome the back route once the group is done; defaults to
 *   [onLeave].
 */
@Composable
fun NewGroupScreen(
    onLeave: () -> Unit,
    onFinished: (groupId: String) -> Unit,
    modifier: Modifier = Modifier,
    onLeaveHome: () -> Unit = onLeave,
    viewModel: NewGroupViewModel = hiltViewModel(),
) {
    // Collects with the lifecycle, so updates pause while the screen is not started; each new
    // value recomposes and may switch the stage shown below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // A local function that reads uiState when it runs, not when it is declared, so system back
    // and every top bar act on the stage showing at that moment.
    fun back() {
        when (uiState.stage) {
            NewGroupStage.NAME -> onLeave()
            NewGroupStage.MEMBERS -> viewModel.backToName()
            NewGroupStage.PICTURE -> viewModel.back()
            // Once the group exists, back no longer steps through stages; it leaves through
            // onLeaveHome, which is onLeave unless the caller passes another route.
            NewGroupStage.DONE -> onLeaveHome()
        }
    }
    // System back does the same as the on-screen back.
    BackHandler(onBack = ::back)

    // Built once and passed to every stage, so insets and the background stay the same across
    // stages; the caller's modifier comes first in the chain.
    val stageModifier = modifier
        .fillMaxSize()
        .background(NibiColors.background)
        .statusBarsPadding()
        .navigationBarsPadding()

    // Only one stage is composed at a time, so switching stages drops that stage's remembered
    // local flags, such as the open menu or the copied label.
    when (uiState.stage) {
        NewGroupStage.NAME -> NameStage(uiState, viewModel, ::back, stageModifier)
        NewGroupStage.MEMBERS -> MembersStage(uiState, viewModel, ::back, stageModifier)
        NewGroupStage.PICTURE -> PictureStage(uiState, viewModel, ::back, stageModifier)
        // The done stage gets onFinished instead of a back routine; its only way forward is the
        // finish button.
        NewGroupStage.DONE -> DoneStage(uiState, viewModel, onFinished, stageModifier)
    }
}

@Composable
private fun NameStage(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
    onBack: () -> Unit,
    modifier: Modifier
) {
    // imePadding on the outer column lifts the footer with its continue button above the keyboard
    // while the name field has focus.
    Column(
        modifier
            .imePadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        NibiTopBar(onBack = onBack)
        // weight(1f) gives this column the height left between the top bar and the footer, and the
        // scroll lets the mascot and text move up when the keyboard shrinks that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NibiMascot(kind = NibiMascotKind.Hey, modifier = Modifier.size(170.dp))
            Spacer(Modifier.height(12.dp))
            Title(stringResource(R.string.new_group_title))
            Helper(stringResource(R.string.new_group_helper))

            Spacer(Modifier.height(24.dp))
            // 80 characters is the limit; past it the field explains why, unless an
            // error from the view model is already shown.
            val nameMax = 80
            // Counts the trimmed name, so edge spaces do not count: two leading spaces, 80 letters
            // and one trailing space give 80, which is not over the limit, while 81 letters give
            // 81 and show the message.
            val nameTooLong = state.name.trim().length > nameMax
            // An error from the view model wins; the length message shows only when there is no
            // such error and the trimmed name is over 80. The plural is resolved on every pass,
            // and takeIf drops it when the name fits.
            NibiTextField(
                value = state.name,
                onValueChange = viewModel::setName,
                label = stringResource(R.string.group_name),
                modifier = Modifier.fillMaxWidth(),
                error = state.error?.describeNewGroup()?.let { stringResource(it) }
                    ?: pluralStringResource(R.plurals.new_group_name_too_long, nameMax, nameMax).takeIf { nameTooLong },
            )
        }
        // Step 0 marks Name as the current step in the footer.
        StepFooter(0) {
            NameStageFooter(state = state, viewModel = viewModel)
        }
    }
}

@Composable
private fun ColumnScope.NameStageFooter(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
) {
    // Whether the button is enabled comes only from the view model's canContinue; this stage does
    // not apply the length check to the button.
    NibiPrimaryButton(
        text = stringResource(app.pritanix.core.R.string.new_group_continue),
        onClick = viewModel::next,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.canContinue,
    )
}

@Composable
private fun MembersStage(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // imePadding keeps the footer and the list's bottom edge above the keyboard while the search
    // field is typed into.
    Column(modifier = modifier.imePadding()) {
        NibiTopBar(onBack = onBack)
        // The title, helper and search field sit outside the lazy list, so they stay in place
        // while the contacts scroll.
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Title(stringResource(app.pritanix.core.R.string.new_group_members_title))
            Helper(stringResource(app.pritanix.core.R.string.new_group_members_helper))
            Spacer(Modifier.height(16.dp))
            NibiTextField(
                value = state.query,
                onValueChange = viewModel::setQuery,
                modifier = Modifier.fillMaxWidth(),
                placeholder = stringResource(app.pritanix.core.R.string.new_group_search),
                leadingIcon = NibiIcons.search,
            )
        }
        // A LazyColumn needs bounded height inside a Column; weight(1f) gives it the space between
        // the search header and the footer.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        ) {
            // Emits either the empty message or one row per shown contact.
            membersStageItems(state = state, viewModel = viewModel)
        }
        // Step 1 marks Name done and Members current.
        StepFooter(step = 1) {
            MembersStageFooterButton(viewModel = viewModel)
        }
    }
}

// One selectable contact row: a clickable, labelled row with an avatar, the
// contact's name, an optional partner marker, and a check box.
@Composable
private fun ContactChoiceRow(contact: Relationship, checked: Boolean, onToggle: () -> Unit) {
    // A blank display name falls back to a generic word, and the same text is used for the avatar,
    // so a blank contact never shows an empty row.
    val name = contact.peerDisplayName.ifBlank { stringResource(R.string.common_someone) }
    val selectedStateLabel = stringResource(R.string.common_selected)
    val notSelectedStateLabel = stringResource(R.string.common_not_selected)
    // Expose the row as a labelled checkbox: a screen-reader names the contact and
    // announces its checked/selected state rather than reading unlabelled children.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .semantics(mergeDescendants = true) {
                // The two labels are resolved before the semantics block because stringResource is
                // composable and cannot be called inside that lambda; mergeDescendants makes the
                // avatar, name and box read as one checkbox node.
                stateDescription = if (checked) selectedStateLabel else notSelectedStateLabel
            }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is built from the same fallback name as the text beside it.
        NibiAvatar(name = name, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleSmall, color = NibiColors.textPrimary)
            // Only a PARTNER relationship adds the heart and label line; other types show just the
            // name.
            if (contact.type == RelationshipType.PARTNER) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The heart has no content description because the text next to it already
                    // says partner.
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
        // A drawn check box: checked fills it and draws its border in moss, unchecked leaves it
        // transparent with a muted border; both use the same 6dp rounded shape.
        Box(
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (checked) NibiColors.moss else Color.Transparent)
                .border(2.dp, if (checked) NibiColors.moss else NibiColors.textMuted, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark appears only when checked, tinted to contrast with the moss fill.
            if (checked) {
                Icon(NibiIcons.Check, null, Modifier.size(16.dp), tint = NibiColors.onMoss)
            }
        }
    }
}

/** Last stage: the created group, its invite link and the way out. */
@Composable
private fun DoneStage(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
    onFinished: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read here because the share click handler below is not composable and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    // Plain remember, not saveable: once set, copied stays true for as long as this stage is
    // composed, and resets when it leaves composition or the activity is recreated.
    var copied by remember { mutableStateOf(false) }
    // Looked up once per context; getSystemService may return null, which copyLink handles with a
    // safe call.
    val clipboard = remember(context) { context.getSystemService(ClipboardManager::class.java) }
    // Resolved during composition because the copy click handler cannot call stringResource.
    val clipLabel = stringResource(R.string.new_group_clip)

    // Filtering contacts keeps their list order rather than the order of selection; with contacts
    // A, B, C and selected C, A the result is A, C. It is recomputed only when either input
    // changes.
    val members =
        remember(state.contacts, state.selected) {
            state.contacts.filter { it.peerUserId in state.selected }
        }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) leaves fixed room at the bottom for the finish button, and the scroll keeps
        // the card, notices and link reachable on short screens.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            NibiMascot(NibiMascotKind.Hey, modifier = Modifier.size(170.dp))
            Spacer(Modifier.height(12.dp))
            Title(stringResource(R.string.new_group_done_title))
            Helper(stringResource(R.string.new_group_done_helper))

            Spacer(Modifier.height(20.dp))

            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(NibiColors.surface)
                        .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The done card uses a 56dp rounded square, not the circle used on the picture
                // stage.
                GroupPicture(state.picturePath, size = 56.dp, shape = RoundedCornerShape(14.dp))
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Shows the trimmed name, so leading and trailing spaces in the typed value do
                    // not appear here.
                    Text(
                        text = state.name.trim(),
                        color = NibiColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The count comes from state.memberCount, not from the size of the filtered
                    // members list built above.
                    Text(
                        text =
                            pluralStringResource(
                                R.plurals.new_group_members,
                                state.memberCount,
                                state.memberCount,
                            ),
                        color = NibiColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A negative 8dp spacing makes the avatars overlap; take(3) caps the stack, so
                // five members show the first three in contact order.
                Row(
                    horizontalArrangement = Arrangement.spacedBy((-8).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    members.take(3).forEach {
                        NibiAvatar(
                            name = it.peerDisplayName,
                            size = 36.dp,
                            background = NibiColors.surface,
                        )
                    }
                }
            }

            // Lists every member who could not be added; blank names become a lower-case
            // placeholder, so ["A", "", "B"] reads "A, someone, B" inside the message.
            if (state.failedToAdd.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                val someone = stringResource(R.string.contacts_someone_lower)
                Notice(
                    stringResource(
                        R.string.new_group_add_failed,
                        state.failedToAdd.joinToString(", ") { name ->
                            name.ifBlank { someone }
                        },
                    ),
                )
            }

            // Shown when the picture could not be set; the group itself still appears above.
            if (state.pictureFailed) {
                Spacer(Modifier.height(12.dp))
                Notice(stringResource(R.string.new_group_picture_failed))
            }

            Spacer(Modifier.height(16.dp))

            // Copied to a local val so the null check below can smart-cast it; a property read
            // through another object cannot be smart-cast.
            val link = state.link
            // Counts as failed when no link request is running and the state holds any error;
            // while a request runs, the error is ignored.
            val linkFailed = !state.creatingLink && state.error != null
            // The branch order matters: an existing link wins over a pending or failed request,
            // and the placeholder branch wins over the offer to create one.
            when {
                link != null -> {
                    // The QR encodes the link URL; failed is false because a link exists.
                    NibiQr(link.url, failed = false, description = stringResource(R.string.new_group_link_qr))
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = link.expiresAt.expiryInWords().asString(),
                        color = NibiColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label switches to copied after the first tap and stays that way
                        // while this stage is shown.
                        NibiSecondaryButton(
                            text =
                                stringResource(
                                    if (copied) R.string.common_copied else R.string.invite_copy_code,
                                ),
                            onClick = { copyLink(clipboard, clipLabel, link) { copied = it } },
                            modifier = Modifier.weight(1f),
                            icon = NibiIcons.copy,
                        )
                        // Sends the URL through a system chooser built by the GroupLink overload
                        // of shareLink.
                        NibiSecondaryButton(
                            text = stringResource(R.string.common_share),
                            onClick = { shareLink(context, link) },
                            modifier = Modifier.weight(1f),
                            icon = NibiIcons.share,
                        )
                    }
                }
                // A placeholder QR with no content: it shows as pending while creating, and marked
                // as failed when linkFailed is true.
                state.creatingLink || linkFailed -> {
                    NibiQr(null, failed = linkFailed, description = stringResource(R.string.new_group_link_qr))
                    Spacer(Modifier.height(8.dp))
                    if (linkFailed) {
                        Text(
                            text = stringResource(R.string.new_group_link_failed),
                            color = NibiColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Retry calls createLink again; the view model is expected to set
                        // creatingLink, which moves the UI back to the pending placeholder.
                        Text(
                            text = stringResource(R.string.common_try_again),
                            color = NibiColors.moss,
                            style = MaterialTheme.typography.labelLarge,
                            modifier =
                                Modifier
                                    .clip(CircleShape)
                                    .clickable(role = Role.Button) { viewModel.createLink() }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                }
                else ->
                    // No link yet: offer to create one.
                    Text(
                        text =
                            stringResource(
                                if (state.creatingLink) {
                                    R.string.new_group_making_link
                                } else {
                                    R.string.new_group_invite_link
                                },
                            ),
                        color = NibiColors.moss,
                        style = MaterialTheme.typography.labelLarge,
                        modifier =
                            Modifier
                                .clip(CircleShape)
                                .clickable(enabled = !state.creatingLink, role = Role.Button) {
                                    // Asks the view model to make the invite link; the clickable
                                    // is off whenever creatingLink is true.
                                    viewModel.createLink()
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                    )
            }

            Spacer(Modifier.height(16.dp))
        }

        // Enabled only once the group's conversation exists.
        Box(modifier = Modifier.padding(20.dp)) {
            // The click returns early when conversationId is null, matching the enabled check, so
            // onFinished only ever gets a real id.
            NibiPrimaryButton(
                text = stringResource(R.string.new_group_done),
                onClick = { onFinished(state.conversationId ?: return@NibiPrimaryButton) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.conversationId != null,
            )
        }
    }
}

/**
 * Writes the URL as plain text under label when a clipboard exists, then reports true through
 * onCopied so the button label changes.
 */
private fun copyLink(
    clipboard: ClipboardManager?,
    label: String,
    link: GroupLink,
    onCopied: (Boolean) -> Unit,
) {
    // A null clipboard skips the write; the call after it still runs.
    clipboard?.setPrimaryClip(ClipData.newPlainText(label, link.url))
    onCopied(true)
}

/**
 * Wraps a plain-text ACTION_SEND with the URL in a chooser with no title and starts it from the
 * given context.
 */
private fun shareLink(
    context: Context,
    link: GroupLink,
) = context.startActivity(
    Intent.createChooser(
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, link.url),
        null,
    ),
)

/**
 * Reads the flag held by a MutableState<Boolean>.
 */
private fun MutableState<Boolean>.isCopied(): Boolean = value

/**
 * Writes the flag held by a MutableState<Boolean>.
 */
private fun MutableState<Boolean>.setCopied(value: Boolean) {
    this.value = value
}

/**
 * Returns fallback when the string is blank (empty or whitespace only), otherwise the string
 * itself.
 */
private fun String.fallbackIfBlank(fallback: String): String =
    ifBlank { fallback }

/**
 * The same clipboard write as the callback version, but it sets a MutableState flag directly.
 */
private fun copyLink(
    clipboard: ClipboardManager?,
    clipLabel: String,
    link: GroupLink,
    copied: MutableState<Boolean>,
) {
    clipboard?.setPrimaryClip(ClipData.newPlainText(clipLabel, link.url))
    copied.setCopied(true)
}

/**
 * Shares a GroupLink by passing only its URL to the String overload, which gives the chooser a
 * title.
 */
private fun shareGroupLink(context: Context, link: GroupLink) {
    shareLink(context, link.url)
}

/**
 * Calls onFinished with the conversation id only when it is non-null; otherwise it does nothing.
 */
private fun NewGroupUiState.finishWithConversation(onFinished: (String) -> Unit) {
    conversationId?.let(onFinished)
}

/**
 * A square of the given size clipped to shape, filled with deep moss, holding the group picture or
 * a people icon; shape defaults to a circle.
 */
@Composable
private fun GroupPicture(
    path: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
) {
    // Loads the image at path through rememberLocalImage; a null result selects the fallback icon
    // below.
    val avatar = rememberLocalImage(path, 512)
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(NibiColors.mossDeep),
        contentAlignment = Alignment.Center,
    ) {
        // The fallback icon is 42% of the box: 180dp gives 75.6dp and 56dp gives 23.52dp.
        if (avatar != null) {
            Image(
                bitmap = avatar,
                contentDescription = stringResource(R.string.join_group_picture),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Fallback icon scaled to a fraction of the picture size
            Icon(
                NibiIcons.Users,
                contentDescription = stringResource(R.string.join_default_group_picture),
                modifier = Modifier.size(size * 0.42f),
                tint = NibiColors.moss,
            )
        }
    }
}

// StepFooter draws the footer of the new group steps: the action slot, then a row of step
// markers joined by dividers, each with its number or check mark and its label.

@Composable
private fun StepFooter(step: Int, action: @Composable ColumnScope.() -> Unit) {
    // The caller's action content comes first, then the step markers, all with the same horizontal
    // padding as the stage bodies.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        // Runs in this Column's scope, so callers can stack several buttons, as the picture stage
        // does.
        action()
        Spacer(Modifier.height(18.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // State labels are resolved here because the semantics lambda below is not composable.
            val done = stringResource(R.string.new_group_step_done)
            val current = stringResource(R.string.new_group_step_current)
            val notYet = stringResource(R.string.new_group_step_not_yet)
            // The order done, current, not yet is what stepStateDescription indexes into;
            // reordering this list changes what the screen reader says.
            val stepStates = listOf(done, current, notYet)
            val labels = listOf(
                stringResource(R.string.new_group_step_name),
                stringResource(R.string.new_group_step_members),
                stringResource(R.string.new_group_step_picture),
            )
            // Markers alternate with weighted dividers: a divider comes before every marker except
            // the first, so three labels give two dividers sharing the spare width.
            labels.forEachIndexed { index, label ->
                if (index > 0) {
                    // A divider is moss once the marker after it is reached; with step 1 the first
                    // divider is moss and the second keeps the border colour.
                    HorizontalDivider(
                        modifier = Modifier.weight(1f).padding(top = 12.dp),
                        color = if (index <= step) NibiColors.moss else NibiColors.border,
                    )
                }
                Column(
                    modifier = Modifier.width(64.dp).semantics(mergeDescendants = true) {
                        // Sets this marker's spoken state from its position relative to the
                        // current step.
                        stepStateDescription(index, step, stepStates)
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Markers up to and including the current step get the moss circle; later ones
                    // get the raised surface colour.
                    Box(
                        modifier = Modifier.size(24.dp).clip(CircleShape).background(
                            if (index <= step) NibiColors.moss else NibiColors.surfaceElevated,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Finished steps show a check instead of their number; with step 2,
                        // markers 1 and 2 show checks and marker 3 shows "3".
                        if (index < step) {
                            Icon(
                                NibiIcons.check,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = NibiColors.onMoss,
                            )
                        } else {
                            // Numbers are 1-based; only the current step's number uses the on-moss
                            // colour.
                            Text(
                                "${index + 1}",
                                style = MaterialTheme.typography.labelMedium,
                                color = if (index == step) NibiColors.onMoss else NibiColors.textSecondary,
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Only the current step's label is moss, so finished and later steps look the
                    // same below their markers.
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

// Steps before the current one get the first state text, the current one the second, later ones the third.
private fun SemanticsPropertyReceiver.stepStateDescription(
    index: Int,
    step: Int,
    stepStates: List<String>,
) {
    // Any step past the last index marks every marker done; a step below 0 would mark all of them
    // not yet.
    this.stateDescription = when {
        index < step -> stepStates[0]
        index == step -> stepStates[1]
        else -> stepStates[2]
    }
}

@Composable
private fun Notice(text: String) {
    // A full-width card with a warning-coloured border, used for partial failures on the done
    // stage.
    Text(
        text = text,
        color = NibiColors.textPrimary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NibiColors.surface)
            .border(1.dp, NibiColors.warning, RoundedCornerShape(16.dp))
            .padding(14.dp),
    )
}

@Composable
private fun Title(text: String) {
    // Marked as a heading so screen readers can jump between stage titles.
    Text(
        text = text,
        style = MaterialTheme.typography.headlineSmall,
        color = NibiColors.textPrimary,
        textAlign = TextAlign.Center,
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun Helper(text: String) {
    // Sits 6dp below the title and is centred like it.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        color = NibiColors.textSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/**
 * Builds a plain-text ACTION_SEND carrying the URL and shows it in a chooser titled with the clip
 * label string.
 */
private fun shareLink(
    context: Context,
    url: String,
) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    // Starts the chooser through ContextCompat with no options bundle.
    ContextCompat.startActivity(
        context,
        Intent.createChooser(intent, context.getString(R.string.new_group_clip)),
        null,
    )
}

/**
 * Maps a DomainError to a message resource: Offline gets its own text, and every other error gets
 * a generic try-again text. The name stage and the picture stage both use it.
 */
fun DomainError.describeNewGroup(): Int = when (this) {
    is DomainError.Offline -> R.string.new_group_error_offline
    else -> R.string.new_group_error_try_again
}

/**
 * Shows state.shownContacts, the list the view model filtered; the full state.contacts is used
 * only to pick the empty message.
 */
private fun LazyListScope.membersStageItems(state: NewGroupUiState, viewModel: NewGroupViewModel) {
    val shown = state.shownContacts
    // When the list is empty, one message item is added and the items call below adds zero rows.
    if (shown.isEmpty()) {
        item { MembersStageEmptyMessage(state) }
    }
    // Rows are keyed by peer user id, so scroll position and row state follow each contact as the
    // filter changes; Compose requires these keys to be unique within the list.
    items(count = shown.size, key = { shown[it].peerUserId }) { i ->
        val contact = shown[i]
        val id = contact.peerUserId
        // The toggle lambda is remembered per view model and id, so each row keeps the same
        // callback instance across recompositions.
        ContactChoiceRow(
            contact = contact,
            checked = id in state.selected,
            onToggle = remember(viewModel, id) { { viewModel.toggle(id) } },
        )
    }
}

// Shown when no contact matches: still loading, no contacts at all, or nothing matches the filter.
@Composable
private fun MembersStageEmptyMessage(state: NewGroupUiState) {
    // The checks run in order: until contacts are known the loading text shows even though the
    // list is empty; then an empty contact list beats a filter with no match.
    Text(
        text = when {
            // contactsKnown false means the contact list is not ready yet, so an empty list does
            // not yet mean there are no contacts.
            !state.contactsKnown -> stringResource(R.string.new_group_loading_contacts)
            state.contacts.isEmpty() -> stringResource(R.string.new_group_no_contacts)
            else -> stringResource(R.string.new_group_no_match)
        },
        modifier = Modifier.padding(vertical = 24.dp),
        color = NibiColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ColumnScope.MembersStageFooterButton(viewModel: NewGroupViewModel) {
    // No enabled argument is passed, so this button follows NibiPrimaryButton's default; the
    // remembered lambda keeps one callback per view model.
    NibiPrimaryButton(
        text = stringResource(R.string.new_group_continue),
        onClick = remember(viewModel) { { viewModel.next() } },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PictureStage(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Device gallery picker.
    val pickPicture = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> pickPicture(uri, viewModel) }
    // Controls whether the source menu under the camera badge is open.
    var choosingPicture by remember { mutableStateOf(false) }
    // In-app drawing canvas; replaces the whole screen while open.
    var drawingPicture by remember { mutableStateOf(false) }
    // Resolved here for use inside the badge's semantics block, which cannot call stringResource.
    val choosePicture = stringResource(R.string.new_group_choose_picture)

    // The canvas takes over the whole stage. The launcher above is created before this early
    // return, so it stays registered while drawing.
    if (drawingPicture) {
        // Using a drawing closes the canvas first, then passes the picture to the view model;
        // cancel only closes the canvas.
        DrawPictureScreen(
            onUse = { picture ->
                drawingPicture = false
                viewModel.choosePicture(picture)
            },
            onCancel = { drawingPicture = false },
            modifier = modifier,
        )
        // Nothing else of the picture stage is composed while drawing, so the menu state and the
        // footer are not shown.
        return
    }

    Column(
        modifier = modifier,
    ) {
        NibiTopBar(onBack = onBack)

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Title(stringResource(R.string.new_group_picture_title))
            Helper(stringResource(R.string.new_group_picture_helper))

            Spacer(Modifier.height(32.dp))

            // The 196dp box is larger than the 180dp picture, leaving room for the 44dp badge
            // pulled 8dp in from the bottom-right corner.
            Box(modifier = Modifier.size(196.dp)) {
                GroupPicture(
                    path = state.picturePath,
                    size = 180.dp,
                    modifier = Modifier.align(Alignment.Center),
                )
                // Camera badge — opens the source menu.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = (-8).dp, y = (-8).dp)
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(NibiColors.surfaceElevated)
                        .border(2.dp, NibiColors.background, CircleShape)
                        .clickable(enabled = !state.creating, role = Role.Button) {
                            // The badge is disabled while the group is being created, so the
                            // picture cannot change mid-request.
                            choosingPicture = true
                        }
                        .semantics { contentDescription = choosePicture },
                    contentAlignment = Alignment.Center,
                ) {
                    // Source menu, anchored to the badge.
                    DropdownMenu(
                        expanded = choosingPicture,
                        onDismissRequest = { choosingPicture = false },
                        shape = RoundedCornerShape(16.dp),
                        containerColor = NibiColors.surfaceElevated,
                    ) {
                        // Closes the menu before launching the picker, limited to images only.
                        PictureSourceMenuItem(
                            label = stringResource(R.string.new_group_picture_upload),
                            icon = NibiIcons.Image,
                            onClick = {
                                choosingPicture = false
                                pickPicture.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            },
                        )
                        // Closes the menu and opens the drawing canvas, which replaces the stage
                        // on the next composition.
                        PictureSourceMenuItem(
                            label = stringResource(R.string.new_group_picture_draw),
                            icon = NibiIcons.Account,
                            onClick = {
                                choosingPicture = false
                                drawingPicture = true
                            },
                        )
                    }

                    // While a chosen picture is being imported, the badge shows a small spinner in
                    // place of the camera icon.
                    if (state.importingPicture) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = NibiColors.moss,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector = NibiIcons.Camera,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = NibiColors.textPrimary,
                        )
                    }
                }
            }

            // Any view model error shows here, wrapped in the create-failed text with the reason
            // from describeNewGroup.
            state.error?.let { error ->
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.new_group_create_failed, stringResource(error.describeNewGroup())),
                    style = MaterialTheme.typography.bodyMedium,
                    color = NibiColors.danger,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Step 2 marks Name and Members done and Picture current.
        StepFooter(2) {
            // The create button shows loading while creating or importing but is disabled only
            // during import.
            NibiPrimaryButton(
                text = stringResource(R.string.new_group_picture_action),
                onClick = { viewModel.create() },
                loading = state.creating || state.importingPicture,
                enabled = !state.importingPicture,
            )
            // The skip button also calls create; it differs in its label and in being disabled
            // while creating rather than while importing.
            NibiTextButton(
                text = stringResource(R.string.new_group_picture_skip),
                onClick = { viewModel.create() },
                enabled = !state.creating,
            )
        }
    }
}

/** Hands the image picked in the photo picker to the view model; a cancelled pick is ignored. */
private fun pickPicture(
    uri: Uri?,
    viewModel: NewGroupViewModel,
) {
    // The URI is passed on as its string form; a null URI, which is what a cancelled pick returns,
    // changes nothing.
    uri?.let { viewModel.choosePicture(it.toString()) }
}

/**
 * Closes the drawing canvas, then hands the drawn picture to the view model.
 */
private fun choosePicture(viewModel: NewGroupViewModel, drawing: MutableState<Boolean>, picture: String) {
    drawing.value = false
    viewModel.choosePicture(picture)
}

/**
 * Closes the drawing canvas without choosing a picture.
 */
private fun dismissPictureDrawing(drawing: MutableState<Boolean>) {
    drawing.value = false
}

/**
 * Opens the picture source menu.
 */
private fun openPictureChooser(choosing: MutableState<Boolean>) {
    choosing.value = true
}

/**
 * Sets the given text as the spoken description of the element.
 */
private fun SemanticsPropertyReceiver.describePictureChooser(choosePicture: String) {
    contentDescription = choosePicture
}

/**
 * Closes the picture source menu.
 */
private fun dismissPictureChooser(choosing: MutableState<Boolean>) {
    choosing.value = false
}

/**
 * Two menu entries: the first closes the menu and launches the image-only picker, the second
 * closes the menu and opens the drawing canvas; both act on the MutableState flags passed in.
 */
@Composable
internal fun ColumnScope.PictureStageDropdownItems(
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    choosing: MutableState<Boolean>,
    drawing: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.nibi_photo_library)) },
        leadingIcon = { Icon(NibiIcons.Image, null) },
        onClick = {
            choosing.value = false
            pick.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.nibi_draw_own)) },
        leadingIcon = { Icon(NibiIcons.Sparkle, null) },
        onClick = {
            choosing.value = false
            drawing.value = true
        },
    )
}

/**
 * A full-width create button whose label switches while creating; it is disabled during creation
 * or import and shows loading only during creation.
 */
@Composable
private fun ColumnScope.PictureStageFooter(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
) {
    NibiPrimaryButton(
        text = stringResource(
            if (state.creating) R.string.new_group_creating
            else R.string.new_group_create,
        ),
        onClick = viewModel::create,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.creating && !state.importingPicture,
        loading = state.creating,
    )
}

/** One entry of the picture-source menu: its [label] beside its [icon]. */
@Composable
private fun PictureSourceMenuItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    // A DropdownMenuItem that calls onClick when chosen; the icon has no content description
    // because the label names the entry.
    DropdownMenuItem(
        text = { Text(label) },
        leadingIcon = { Icon(icon, null) },
        onClick = onClick,
    )
}
