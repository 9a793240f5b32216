package app.pritanix.feature.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.group.GroupRepository
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.invitation.Relationship
import app.pritanix.domain.invitation.RelationshipType
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.notification.MutedConversations
import app.pritanix.domain.partner.PartnerRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The relationship rows a relationship bottom sheet offers, top to bottom. The Mute
 * row leads every variant; the action rows follow.
 *
 * - group: view members, then leave;
 * - inaccessible conversation: mute only;
 * - 1:1 partner: remove only;
 * - 1:1 friend: while a partner proposal is pending its own slot replaces the
 *   propose action; otherwise propose partner (only when neither side of the bond
 *   already has a partner), then remove.
 */
fun conversationMenuRows(
    isGroup: Boolean,
    inaccessible: Boolean,
    relationship: RelationshipType?,
    userHasPartner: Boolean,
    peerHasPartner: Boolean,
    proposalPending: Boolean,
): List<ConversationMenuRow> =
    buildList {
        add(ConversationMenuRow.MUTE)
        // Checked before the group branch, so an inaccessible group also gets Mute alone.
        if (!inaccessible) {
            when {
                isGroup -> {
                    add(ConversationMenuRow.VIEW_MEMBERS)
                    add(ConversationMenuRow.LEAVE_GROUP)
                }
                // A 1:1 thread with no resolved bond, or any other type, falls through with Mute
                // only.
                relationship == RelationshipType.PARTNER -> add(ConversationMenuRow.REMOVE_PARTNER)
                relationship == RelationshipType.FRIEND -> {
                    when {
                        // A pending proposal shows its sent row even if either side has since
                        // gained a partner.
                        proposalPending -> add(ConversationMenuRow.PROPOSAL_SENT)
                        !userHasPartner && !peerHasPartner -> add(ConversationMenuRow.PROPOSE_PARTNER)
                    }
                    add(ConversationMenuRow.REMOVE_FRIEND)
                }
            }
        }
    }

/**
 * Maps a failed relationship command to what the sheet shows: an offline failure and a
 * 409 conflict get their own messages, anything else the generic one.
 */
internal fun menuErrorText(
    error: DomainError,
    leaving: Boolean,
): UiText =
    UiText.Res(
        when {
            error is DomainError.Offline -> R.string.conversation_menu_error_offline
            // Only a Service error carrying status 409 counts as changed; other statuses get the
            // generic text.
            error is DomainError.Service && error.status == 409 -> R.string.conversation_menu_error_changed
            else -> R.string.conversation_menu_error_generic
        },
    )

/**
 * Presentation state for the conversation menu. Binds the repositories, exposes actions, and
 * derives the [ConversationMenuUiState] projection.
 */
@HiltViewModel
class ConversationMenuViewModel @Inject constructor(
    private val conversations: ConversationRepository,
    private val identity: IdentityRepository,
    private val invitations: InvitationRepository,
    private val partners: PartnerRepository,
    private val groups: GroupRepository,
    private val mutedConversations: MutedConversations,
    private val media: MediaRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ConversationMenuUiState())
    val uiState: StateFlow<ConversationMenuUiState> = _uiState.asStateFlow()

    private var conversationId: String = ""

    /** Loads the conversation context and social state; idempotent per [conversationId]. */
    fun load(conversationId: String) {
        // The same id returns early so repeated calls start no duplicate collectors. An empty id
        // matches the initial value and also returns here.
        if (this.conversationId == conversationId) return
        this.conversationId = conversationId

        // Tracks the mute state of this conversation.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled. It compares against the parameter captured
            // by this call, not the field.
            mutedConversations.muted.collect { ids ->
                _uiState.update { it.copy(muted = conversationId in ids) }
            }
        }
        viewModelScope.launch {
            val myUserId = (identity.cachedProfile() as? AppResult.Success)?.value?.userId
            val conversation = (conversations.cachedConversations() as? AppResult.Success)
                ?.value
                ?.firstOrNull { it.conversationId == conversationId }
            // A peer exists only for a one-to-one conversation. A group, or an id missing from the
            // cache, leaves the peer null.
            val peer = if (conversation?.isGroup == false) {
                conversation.members?.firstOrNull { it.userId != myUserId }
            } else {
                null
            }
            _uiState.update {
                it.copy(
                    conversation = conversation,
                    currentUserId = myUserId,
                    peerUserId = peer?.userId,
                    peerName = peer?.displayName,
                )
            }
            // This must follow the update above, because applyRelationships matches against the
            // peerUserId already in state.
            if (peer != null) loadAvatar(peer.userId)
            (invitations.cachedRelationships() as? AppResult.Success)?.value?.let(::applyRelationships)
            // Cached relationships are shown first, then this replaces them with fresh ones.
            refreshSocial()
        }
    }

    /** Refreshes relationship and pending-proposal state. */
    fun refreshSocial() {
        if (conversationId.isBlank()) return
        viewModelScope.launch {
            invitations.relationships().let { result ->
                (result as? AppResult.Success)?.value?.let(::applyRelationships)
            }
            // Proposals are only looked up when there is a peer.
            val peerId = _uiState.value.peerUserId ?: return@launch
            (partners.proposals() as? AppResult.Success)?.value?.let { proposals ->
                _uiState.update { it.copy(pendingProposalId = proposals.pendingOutgoingFor(peerId)?.requestId) }
            }
        }
    }

    /**
     * relationship is the entry for the current peer. isPartner is true if any entry in the list
     * is a partner, not only the one for this peer.
     */
    private fun applyRelationships(relationships: List<Relationship>) {
        _uiState.update { state ->
            state.copy(
                relationship = relationships.firstOrNull { it.peerUserId == state.peerUserId },
                userHasPartner = relationships.any { rel -> rel.type == RelationshipType.PARTNER },
            )
        }
    }

    private suspend fun loadAvatar(peerUserId: String) {
        val profile = (identity.cachedPeerProfile(peerUserId) as? AppResult.Success)?.value
        // Without an avatar id, avatarPath keeps its previous value.
        val avatarMediaId = profile?.avatarMediaId ?: return
        (media.cachedCopy(avatarMediaId) as? AppResult.Success)?.value?.let { path ->
            _uiState.update { it.copy(avatarPath = path) }
        }
    }

    // --- Actions ---

    fun setMuted(muted: Boolean) {
        viewModelScope.launch {
            mutedConversations.setMuted(conversationId, muted)
        }
    }

    /**
     * proposalSent stays true until consumeProposalSent clears it.
     */
    fun proposePartner() = act({ partners.propose(it) }) {
        _uiState.update { it.copy(proposalSent = true) }
        refreshSocial()
    }

    fun cancelProposal() {
        // Without a pending proposal this does nothing. Otherwise state is refreshed whether the
        // cancel succeeds or fails.
        val requestId = _uiState.value.pendingProposalId ?: return
        viewModelScope.launch {
            val result = partners.cancel(requestId)
            if (result is AppResult.Failure) {
                _uiState.update {
                    it.copy(error = menuErrorText(result.error, false))
                }
            }
            refreshSocial()
        }
    }

    /**
     * A successful removal closes the menu.
     */
    fun removeFriend() = act({ invitations.removeRelationship(it) }) { close() }

    /**
     * Removing a partner downgrades the relationship to FRIEND rather than deleting it.
     */
    fun removePartner() = act({ invitations.changeRelationshipType(it, RelationshipType.FRIEND) }) {
        refreshSocial()
    }

    fun leaveGroup() {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            // The conversation id is passed as the group to leave, so no peer is required.
            when (val result = groups.leave(conversationId)) {
                is AppResult.Success -> close()
                is AppResult.Failure -> _uiState.update {
                    it.copy(
                        busy = false,
                        error = menuErrorText(result.error, true),
                    )
                }
            }
        }
    }

    fun dismissError() = _uiState.update { it.copy(error = null) }

    /** Acknowledges the one-shot proposal confirmation so it is not re-shown. */
    fun consumeProposalSent() = _uiState.update { it.copy(proposalSent = false) }

    private fun close() {
        // closed tells the screen to dismiss the menu.
        _uiState.update { it.copy(busy = false, closed = true) }
        // Refreshes the conversation list in the background; failures are ignored.
        viewModelScope.launch { runCatching { conversations.conversations() } }
    }

    private fun <T> act(
        action: suspend (peerUserId: String) -> AppResult<T>,
        onSuccess: suspend () -> Unit,
    ) {
        // Without a peer the action is skipped and no busy state is shown.
        val peerId = _uiState.value.peerUserId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            when (val result = action(peerId)) {
                is AppResult.Success -> {
                    // busy is cleared before onSuccess, so a callback that closes or refreshes
                    // starts from a settled state.
                    _uiState.update { it.copy(busy = false) }
                    onSuccess()
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(
                        busy = false,
                        error = menuErrorText(result.error, false),
                    )
                }
            }
        }
    }
}
