/*
 * Drives the invitations and connections screen by loading invitations, relationships, friend
 * requests and partner proposals into one InviteUiState flow and running each user action against
 * the repositories. Each action calls a repository in viewModelScope and writes the outcome or
 * error into the state. It then calls refresh() to reload the lists, either always or only on
 * success. refresh() paints cached data first, replaces it with live results, indexes direct
 * conversations, syncs the attention badges and finally loads avatars. Emissions from the social
 * update bus also call refresh(), so the lists change while the screen stays open.
 */
package app.pritanix.feature.invitations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.attention.AttentionRepository
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.conversation.ConversationType
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.friend.Friend
import app.pritanix.domain.friend.FriendRepository
import app.pritanix.domain.friend.FriendRequest
import app.pritanix.domain.friend.FriendRequestDirection
import app.pritanix.domain.friend.FriendRequestStatus
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.invitation.RelationshipType
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.partner.PartnerProposal
import app.pritanix.domain.partner.PartnerProposalStatus
import app.pritanix.domain.partner.PartnerRepository
import app.pritanix.domain.social.SocialUpdateBus
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Wait between the end of a create, whether it succeeded or failed, and the follow-up refresh:
 * 1_000 ms, which is one second.
 */
private const val LIST_REFRESH_AFTER_CREATE_MILLIS = 1_000L

@HiltViewModel
class InviteViewModel @Inject constructor(
    private val invitationRepository: InvitationRepository,
    private val friends: FriendRepository,
    private val partners: PartnerRepository,
    private val attention: AttentionRepository,
    private val socialUpdates: SocialUpdateBus,
    private val conversations: ConversationRepository,
    private val identity: IdentityRepository,
    private val media: MediaRepository
) : ViewModel() {
    /**
     * This is the single source of screen state. Every write goes through update, so concurrent
     * coroutines each apply their change to the latest snapshot instead of overwriting each
     * other's fields.
     */
    private val _uiState = MutableStateFlow(InviteUiState())
    val uiState: StateFlow<InviteUiState> = _uiState.asStateFlow()

    /**
     * refresh() runs before the bus is collected, so the first load starts at construction. The
     * collect lasts for the lifetime of viewModelScope and calls refresh() for each emission, and
     * each of those calls launches its own load.
     */
    init {
        refresh()
        // Every social update refreshes the connection lists so changes appear without
        // leaving the screen.
        viewModelScope.launch { socialUpdates.updates.collect { refresh() } }
    }

    /**
     * There is no guard, so overlapping calls launch independent loads, and whichever finishes its
     * main update last decides the lists. loading becomes true at once and returns to false only
     * after the live fetches finish.
     */
    fun refresh() {
        // Paint from the local mirror first so a cold open isn't blank or claimed-empty; the live
        // fetch below then replaces it when it succeeds.
        _uiState.update { it.copy(loading = true) }
        // A cached result is applied only when it is a Success, and that marks the list as known
        // even when it is empty. A cache miss or failure leaves the previous lists and Known flags
        // untouched.
        viewModelScope.launch {
            (invitationRepository.cachedRelationships() as? AppResult.Success)?.value?.let { cached ->
                _uiState.update { it.copy(relationships = cached, relationshipsKnown = true) }
            }
            (invitationRepository.cachedList() as? AppResult.Success)?.value?.let { cached ->
                _uiState.update { it.copy(invitations = cached, invitationsKnown = true) }
            }
            // The four fetches run one after another, not in parallel. Each result is kept as an
            // AppResult and judged separately in the update below.
            val invitations = invitationRepository.list()
            val relationships = invitationRepository.relationships()
            val requests = friends.requests()
            val proposalsResult = partners.proposals()
            // Index local direct conversations by peer so confirmed connections become a one-tap
            // "Message" path into the chat. Members[0] is the direct peer; no server call needed.
            val conversationByPeer = (conversations.cachedConversations() as? AppResult.Success)
                ?.value.orEmpty().filter { it.type == ConversationType.DIRECT }
                .mapNotNull { c -> c.members.firstOrNull()?.userId?.let { it to c.conversationId } }.toMap()
            // A single update applies everything, so the UI never sees a half-applied load. On
            // failure, invitations and relationships keep their previous values, while requests
            // and proposals fall back to empty lists. The Known flags only ever move from false to
            // true. error takes the first failure in the order invitations, relationships,
            // proposals. A failed friend-request fetch sets no error, and a fully successful load
            // clears any earlier error to null.
            _uiState.update { state ->
                val projected = (requests as? AppResult.Success)?.value.orEmpty()
                // This is null when the proposals fetch failed, which empties both proposal lists
                // below.
                val proposals = (proposalsResult as? AppResult.Success)?.value
                state.copy(
                    loading = false,
                    invitations = (invitations as? AppResult.Success)?.value ?: state.invitations,
                    // Preserve the last good relationships on a transient fetch failure (e.g. after
                    // removing a connection while offline) rather than briefly wiping the "Connected" /
                    // "Sent" lists.
                    relationships = (relationships as? AppResult.Success)?.value ?: state.relationships,
                    relationshipsKnown = state.relationshipsKnown || relationships is AppResult.Success,
                    invitationsKnown = state.invitationsKnown || invitations is AppResult.Success,
                    incomingRequests = projected.filter {
                        // Only PENDING requests are listed. Example: an incoming PENDING, an
                        // incoming ACCEPTED and an outgoing PENDING request give one entry in each
                        // list.
                        it.direction == FriendRequestDirection.INCOMING &&
                            it.status == FriendRequestStatus.PENDING
                    },
                    outgoingRequests = projected.filter {
                        it.direction == FriendRequestDirection.OUTGOING &&
                            it.status == FriendRequestStatus.PENDING
                    },
                    // Both directions of the partner negotiation: incoming awaits the user's
                    // consent; outgoing holds the user's still-pending sent proposals.
                    incomingProposals = proposals?.pendingIncoming().orEmpty(),
                    outgoingProposals = proposals?.outgoing.orEmpty().filter { it.status == PartnerProposalStatus.PENDING },
                    conversationByPeer = conversationByPeer,
                    error = (invitations as? AppResult.Failure)?.error
                        ?: (relationships as? AppResult.Failure)?.error
                        ?: (proposalsResult as? AppResult.Failure)?.error,
                )
            }
            // Sync the attention badges with the lists just loaded.
            val loaded = _uiState.value
            // The badges follow the state just written. An empty incoming list clears its badge,
            // so a failed proposals fetch also clears the partner badge.
            attention.setPendingPartnerProposal(loaded.incomingProposals.isNotEmpty())
            attention.setPendingFriendRequest(loaded.incomingRequests.isNotEmpty())
            loadAvatars()
        }
    }

    /**
     * Runs at the end of refresh and reads the lists that refresh left. It only reads local
     * caches, and partner proposals are not included.
     */
    private suspend fun loadAvatars() {
        // Pull cached avatars for everyone visible (connections and friend requests) from the
        // offline-first profile/media caches so those cards can show real photos instead of the
        // themed initial alone.
        val state = _uiState.value
        // distinct drops a peer who appears both as a relationship and in a request, so each
        // profile is looked up once.
        val userIds = (state.relationships.map { it.peerUserId } +
            state.incomingRequests.map { it.otherUserId } +
            state.outgoingRequests.map { it.otherUserId }).distinct()
        val avatars = buildMap {
            for (userId in userIds) {
                // A failed profile read, or a profile with no avatarMediaId, skips the user. A
                // failed media read also leaves them out of the map.
                val mediaId = (identity.cachedPeerProfile(userId) as? AppResult.Success)?.value?.avatarMediaId ?: continue
                (media.cachedCopy(mediaId) as? AppResult.Success)?.value?.let { put(userId, it) }
            }
        }
        // The map is replaced, not merged, so a user whose cached copy is gone loses their avatar
        // on the next load.
        _uiState.update { it.copy(avatars = avatars) }
    }

    /**
     * This is an optimistic removal: the peer disappears from the list immediately, and removing
     * names them while the call runs.
     */
    fun removeRelationship(peerUserId: String) {
        // Only one removal runs at a time. A second call while removing is set is ignored, not
        // queued.
        if (_uiState.value.removing != null) return
        _uiState.update { state ->
            state.copy(
                relationships = state.relationships.filterNot { it.peerUserId == peerUserId },
                removing = peerUserId,
                error = null
            )
        }
        // Drop the relationship from the list before the network call; refresh afterwards either way.
        viewModelScope.launch {
            val result = invitationRepository.removeRelationship(peerUserId)
            // removing is cleared either way, and a success resets error to null. The following
            // refresh puts the peer back if the live relationships still list them.
            _uiState.update { it.copy(removing = null, error = (result as? AppResult.Failure)?.error) }
            refresh()
        }
    }

    fun proposePartner(peerUserId: String) {
        // Blocked while a proposal, accept, type change or removal is in flight, because those
        // actions share the changing and removing flags.
        if (_uiState.value.changing != null || _uiState.value.removing != null) return
        _uiState.update { it.copy(changing = peerUserId, error = null) }
        viewModelScope.launch {
            val result = partners.propose(peerUserId)
            _uiState.update { it.copy(changing = null, error = (result as? AppResult.Failure)?.error) }
            refresh()
        }
    }

    fun acceptProposal(proposal: PartnerProposal) {
        // Checks only changing, so unlike proposePartner and changeType, an accept can start while
        // a removal is in flight.
        if (_uiState.value.changing != null) return
        _uiState.update { it.copy(changing = proposal.otherUserId, error = null) }
        viewModelScope.launch {
            // The accept response carries the new partner's display name; route through
            // `justPartneredWith` only when the accept actually created the partnership.
            val result = partners.accept(proposal.requestId)
            // This is null on failure or when alreadyPartners is set, and in both cases
            // justPartneredWith keeps its previous value. Example: a success with alreadyPartners
            // false and a blank otherDisplayName yields the pair (otherUserId,
            // proposal.otherDisplayName).
            val partnered = (result as? AppResult.Success)?.value?.takeUnless { it.alreadyPartners }
            _uiState.update {
                it.copy(
                    changing = null,
                    justPartneredWith = partnered?.let { p -> p.otherUserId to p.otherDisplayName.ifBlank { proposal.otherDisplayName } } ?: it.justPartneredWith,
                    error = (result as? AppResult.Failure)?.error
                )
            }
            refresh()
        }
    }

    /**
     * Clears the partnership announcement. Nothing else resets justPartneredWith, so it stays set
     * until this is called.
     */
    fun dismissPartnered() = _uiState.update { it.copy(justPartneredWith = null) }

    /**
     * The direct-conversation id for a connected peer, reusing the known conversation when one exists
     * and otherwise asking `ensureDirect` for it. Null on failure.
     */
    suspend fun conversationFor(peerUserId: String): String? =
        _uiState.value.conversationByPeer[peerUserId]
            ?: (conversations.ensureDirect(peerUserId) as? AppResult.Success)?.value?.conversationId

    /**
     * There is no in-flight guard and no error reset before the call. The lists refresh only on
     * success; on failure the proposal stays listed and error is set.
     */
    fun declineProposal(proposal: PartnerProposal) {
        viewModelScope.launch {
            when (val result = partners.decline(proposal.requestId)) {
                is AppResult.Success -> refresh()
                is AppResult.Failure -> _uiState.update { it.copy(error = result.error) }
            }
        }
    }

    /**
     * Same shape as declineProposal: success reloads the lists, while failure keeps the pending
     * outgoing proposal listed and records the error.
     */
    fun cancelProposal(proposal: PartnerProposal) {
        viewModelScope.launch {
            when (val result = partners.cancel(proposal.requestId)) {
                is AppResult.Success -> refresh()
                is AppResult.Failure -> _uiState.update { it.copy(error = result.error) }
            }
        }
    }

    /**
     * Uses the same changing and removing guard as proposePartner. No optimistic update is made,
     * so the new type appears only after the trailing refresh.
     */
    fun changeType(peerUserId: String, type: RelationshipType) {
        if (_uiState.value.changing != null || _uiState.value.removing != null) return
        _uiState.update { it.copy(changing = peerUserId, error = null) }
        viewModelScope.launch {
            val result = invitationRepository.changeRelationshipType(peerUserId, type)
            _uiState.update { it.copy(changing = null, error = (result as? AppResult.Failure)?.error) }
            refresh()
        }
    }

    fun create(relationshipType: RelationshipType) {
        // creating blocks a double submission until the call returns. Both branches clear it
        // before the delay, so a new create can start while the previous one is still waiting to
        // refresh.
        if (_uiState.value.creating) return
        _uiState.update { it.copy(creating = true, error = null) }
        viewModelScope.launch {
            when (val result = invitationRepository.create(relationshipType)) {
                is AppResult.Success -> _uiState.update { it.copy(creating = false, created = result.value) }
                is AppResult.Failure -> _uiState.update { it.copy(creating = false, error = result.error) }
            }
            // Give the server a moment before refreshing, so the new code appears in the list
            // under "active" without the user having to leave the screen and come back.
            delay(LIST_REFRESH_AFTER_CREATE_MILLIS)
            // The refresh runs after a failure too, so the lists still reload.
            refresh()
        }
    }

    /**
     * There is no guard. On success the invitation is removed locally before refresh reloads the
     * lists; on failure nothing is removed.
     */
    fun revoke(invitationId: String) {
        viewModelScope.launch {
            when (val result = invitationRepository.revoke(invitationId)) {
                is AppResult.Success -> {
                    // takeIf keeps created only when it is a different invitation, so revoking the
                    // one just created also clears created.
                    _uiState.update { state ->
                        state.copy(
                            created = state.created?.takeIf { it.invitationId != invitationId },
                            invitations = state.invitations.filterNot { it.invitationId == invitationId }
                        )
                    }
                    refresh()
                }
                is AppResult.Failure -> _uiState.update { it.copy(error = result.error) }
            }
        }
    }

    /**
     * Clears created without touching the invitations list.
     */
    fun dismissCreated() = _uiState.update { it.copy(created = null) }

    /**
     * On success, justFriendsWith holds the new friend until dismissSuccess is called, and the
     * following refresh updates the request lists and the badge.
     */
    fun acceptRequest(request: FriendRequest) {
        viewModelScope.launch {
            when (val result = friends.accept(request.requestId)) {
                is AppResult.Success -> {
                    // relationshipType is always the literal "FRIEND" here. A blank display name
                    // from the server falls back to the one on the request.
                    _uiState.update { state ->
                        state.copy(
                            justFriendsWith = Friend(
                                userId = result.value.otherUserId,
                                displayName = result.value.otherDisplayName.ifBlank { request.otherDisplayName },
                                relationshipType = "FRIEND"
                            )
                        )
                    }
                    refresh()
                }
                is AppResult.Failure -> _uiState.update { it.copy(error = result.error) }
            }
        }
    }

    /**
     * The lists refresh only on success. On failure the request stays in its pending list and
     * error is set.
     */
    fun declineRequest(request: FriendRequest) {
        viewModelScope.launch {
            when (val result = friends.decline(request.requestId)) {
                is AppResult.Success -> refresh()
                is AppResult.Failure -> _uiState.update { it.copy(error = result.error) }
            }
        }
    }

    /**
     * Mirrors declineRequest for an outgoing request: success reloads the lists, and failure only
     * records the error.
     */
    fun cancelRequest(request: FriendRequest) {
        viewModelScope.launch {
            when (val result = friends.cancel(request.requestId)) {
                is AppResult.Success -> refresh()
                is AppResult.Failure -> _uiState.update { it.copy(error = result.error) }
            }
        }
    }

    /**
     * Clears the friend announcement set by acceptRequest and leaves the lists unchanged.
     */
    fun dismissSuccess() = _uiState.update { it.copy(justFriendsWith = null) }
}
