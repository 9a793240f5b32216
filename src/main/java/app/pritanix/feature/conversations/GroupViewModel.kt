/*
 * Drives one group screen through a single StateFlow of GroupUiState. load stores the conversation
 * id, paints any cached detail and members, then reload fetches the group's detail, members, links
 * and removals along with contacts, friend requests and profile, merging only results that no
 * newer run has superseded. Every reload start bumps the shared generation counter, and a finished
 * reload writes only if its number is still current. Most mutations go through act, createLink or
 * leave, which are gated by the busy flag, and all except leave start a fresh reload on success.
 * Each state-writing reload ends by resolving avatars from local media copies.
 */
package app.pritanix.feature.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.conversation.GroupRole
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.friend.FriendRepository
import app.pritanix.domain.friend.FriendRequestDirection
import app.pritanix.domain.friend.FriendRequestStatus
import app.pritanix.domain.group.GroupRepository
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.media.MediaRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the group management screen. It loads the roster, links, removals, the
 * contacts (for adds), the pending outgoing friend requests and the current
 * profile, and runs the roster mutations against the server.
 */
@HiltViewModel
class GroupViewModel
    @Inject
    constructor(
        private val groups: GroupRepository,
        private val identity: IdentityRepository,
        private val conversations: ConversationRepository,
        private val invitations: InvitationRepository,
        private val friendRequests: FriendRepository,
        private val media: MediaRepository,
    ) : ViewModel() {
        // Exposed read-only as uiState; every write goes through update, which applies each copy
        // to the latest value.
        internal val _uiState = MutableStateFlow(GroupUiState())
        val uiState: StateFlow<GroupUiState> = _uiState.asStateFlow()
        // Empty until load runs; refresh does nothing while it is empty, but the mutation methods
        // send whatever value it holds.
        private var conversationId: String = ""
        // Incremented by every load, refresh and successful mutation; reload compares its run
        // number against it to drop stale results, e.g. load takes 1, refresh takes 2, and if run
        // 1 finishes last it writes nothing.
        internal var generation = 0

        fun load(id: String) {
            conversationId = id
            // The run number is taken before launching, so a later call that increments the
            // counter makes this run stale.
            val run = ++generation
            _uiState.update { it.copy(loading = true, error = null) }
            viewModelScope.launch {
                // Cached data is shown first; paintCached does not check the generation, so it can
                // write over the results of a newer run.
                paintCached()
                reload(run)
            }
        }

        /** Re-reads the roster of the loaded conversation. */
        fun refresh() {
            if (conversationId.isEmpty()) return
            val run = ++generation
            viewModelScope.launch { reload(run) }
        }

        private suspend fun paintCached() {
            // With no cached detail nothing is painted and loading stays true until reload
            // finishes.
            val detail = (groups.cachedDetail(conversationId) as? AppResult.Success)?.value ?: return
            val members = (groups.cachedMembers(conversationId) as? AppResult.Success)?.value
            _uiState.update {
                // A missing members cache keeps whatever list was already shown.
                it.copy(loading = false, detail = detail, members = members ?: it.members)
            }
        }

        internal suspend fun reload(run: Int) {
            // The seven reads run one after another, each awaited before the next starts.
            val detailRes = groups.detail(conversationId)
            val membersRes = groups.members(conversationId)
            val linksRes = groups.links(conversationId)
            val removalsRes = groups.removals(conversationId)
            val contactsRes = invitations.relationships()
            val pendingRes = friendRequests.requests()
            val profileRes = identity.profile()
            // A status exists only when detail failed with a Service error; success, or any other
            // kind of error, leaves it null.
            val status = (detailRes as? AppResult.Failure)?.error.let { (it as? DomainError.Service)?.status }
            val inaccessible = status == 404 || status == 403
            // The conversation and group are marked inaccessible before the staleness check, so
            // this happens even for a superseded run.
            if (inaccessible) {
                conversations.markInaccessible(conversationId)
                groups.markInaccessible(conversationId)
            }
            // A newer run has started, so this result is discarded, including the avatar pass.
            if (run != generation) return
            // A failed read counts as empty here, giving empty contactIds and pendingIds, while
            // contacts below keeps its previous value.
            val contacts = (contactsRes as? AppResult.Success)?.value ?: emptyList()
            val pending = (pendingRes as? AppResult.Success)?.value ?: emptyList()
            // Detail and members fall back to their previous values on failure, removals and links
            // fall back to empty, and an inaccessible group clears all four.
            _uiState.update {
                it.copy(
                    loading = false,
                    detail = if (inaccessible) null else (detailRes as? AppResult.Success)?.value ?: it.detail,
                    members = if (inaccessible) emptyList() else (membersRes as? AppResult.Success)?.value ?: it.members,
                    removals = if (inaccessible) emptyList() else (removalsRes as? AppResult.Success)?.value ?: emptyList(),
                    links = if (inaccessible) emptyList() else (linksRes as? AppResult.Success)?.value ?: emptyList(),
                    currentUserId = (profileRes as? AppResult.Success)?.value?.userId ?: it.currentUserId,
                    contactIds = contacts.map { c -> c.peerUserId }.toSet(),
                    pendingIds = pending.filter { p ->
                        p.direction == FriendRequestDirection.OUTGOING && p.status == FriendRequestStatus.PENDING
                    }.map { p -> p.otherUserId }.toSet(),
                    error =
                        when {
                            // A successful detail read clears the error even when other reads
                            // failed; a 403 or 404 shows the left message, and any other failure
                            // shows the load message.
                            detailRes is AppResult.Success -> null
                            inaccessible -> UiText.Res(R.string.group_error_left)
                            else -> UiText.Res(R.string.group_error_load)
                        },
                    // Keep the last-good contacts when the fresh read failed.
                    contacts = (contactsRes as? AppResult.Success)?.value ?: it.contacts,
                )
            }
            // The conversation list is re-read only after a good detail read; its result is not
            // used here.
            if (detailRes is AppResult.Success) conversations.conversations()
            // Runs after every reload that writes state, using the state just written.
            loadAvatars()
        }

        /**
         * Resolves the avatars of the members and the addable contacts to their
         * cached local copies; users without one are left out.
         */
        private suspend fun loadAvatars() {
            // One snapshot is used for the whole pass, so later state changes do not alter the id
            // list.
            val state = _uiState.value
            // A user who is both a member and addable appears twice here; distinct below looks
            // each one up once.
            val ids = state.members.map { m -> m.userId } + state.addable.map { c -> c.peerUserId }
            val found = LinkedHashMap<String, String>()
            for (id in ids.distinct()) {
                val avatarId =
                    if (id == state.currentUserId) {
                        (identity.cachedProfile() as? AppResult.Success)?.value?.avatarMediaId
                    } else {
                        (identity.cachedPeerProfile(id) as? AppResult.Success)?.value?.avatarMediaId
                    }
                // Users with no avatar id, or whose profile read failed, get no entry.
                if (avatarId == null) continue
                val copy = (media.cachedCopy(avatarId) as? AppResult.Success)?.value
                if (copy != null) found[id] = copy
            }
            // The whole map is replaced, so a user whose local copy is no longer found drops out.
            _uiState.update { it.copy(avatars = found) }
        }

        // addMember is not gated by busy and keeps its errors per user in addErrors instead of the
        // shared error.
        fun addMember(userId: String) {
            viewModelScope.launch {
                // Clears only this user's previous error before the new attempt.
                _uiState.update { it.copy(addErrors = it.addErrors - userId) }
                when (val r = groups.addMember(conversationId, userId)) {
                    is AppResult.Success -> {
                        // The user is recorded in added before the roster reload.
                        _uiState.update { it.copy(added = it.added + userId) }
                        reload(++generation)
                    }
                    is AppResult.Failure -> {
                        val res =
                            when {
                                // Offline is checked first, then the two service codes; any other
                                // failure gets the generic add message.
                                r.error is DomainError.Offline -> R.string.group_add_offline
                                r.error.let { e -> e is DomainError.Service && e.code == "GROUP_FULL" } ->
                                    R.string.group_add_full
                                r.error.let { e -> e is DomainError.Service && e.code == "REMOVED_FROM_GROUP" } ->
                                    R.string.group_add_removed
                                else -> R.string.group_add_failed
                            }
                        _uiState.update { it.copy(addErrors = it.addErrors + (userId to UiText.Res(res))) }
                    }
                }
            }
        }

        // The trimmed name goes to the repository unchecked, so an all-blank name is sent as an
        // empty string.
        fun rename(name: String) = act { groups.rename(conversationId, name.trim()) }

        /** Creates an invite link; its URL surfaces in [GroupUiState.linkUrl]. */
        fun createLink() {
            // A second tap while another action runs is dropped without feedback.
            if (_uiState.value.busy) return
            _uiState.update { it.copy(busy = true, error = null) }
            viewModelScope.launch {
                when (val r = groups.createLink(conversationId)) {
                    is AppResult.Success -> {
                        // The URL stays in linkUrl until dismissFreshLink clears it.
                        _uiState.update { it.copy(busy = false, linkUrl = r.value.url) }
                        reload(++generation)
                    }
                    is AppResult.Failure ->
                        _uiState.update { it.copy(busy = false, error = UiText.Res(R.string.group_error_generic)) }
                }
            }
        }

        /** Clears the freshly created link URL. */
        fun dismissFreshLink() = _uiState.update { it.copy(linkUrl = null) }

        // Runs through act, so success triggers a roster reload that re-reads the link list.
        fun revokeLink(invitationId: String) = act { groups.revokeLink(conversationId, invitationId) }

        /** Removes a member from the group. */
        fun remove(userId: String) = act { groups.removeMember(conversationId, userId) }

        // Runs through act, and the reload that follows re-reads friend requests, which feed
        // pendingIds.
        fun addFriend(userId: String) = act { friendRequests.request(userId) }

        /** Re-authorizes a removed user to join again. */
        fun allowRejoin(userId: String) = act { groups.allowRejoin(conversationId, userId) }

        // Same role change as makeMember, with ADMIN as the target role.
        fun makeAdmin(userId: String) = act { groups.changeRole(conversationId, userId, GroupRole.ADMIN) }

        // Same role change as makeAdmin, with MEMBER as the target role.
        fun makeMember(userId: String) = act { groups.changeRole(conversationId, userId, GroupRole.MEMBER) }

        /** Hands ownership of the group to a member. */
        fun transfer(userId: String) = act { groups.transferOwnership(conversationId, userId) }

        /** Leaves the group; sets [GroupUiState.left] on success. */
        fun leave() {
            // Shares the busy gate with act and createLink, so only one of these can run at a
            // time.
            if (_uiState.value.busy) return
            _uiState.update { it.copy(busy = true, error = null) }
            viewModelScope.launch {
                // Success does not reload; the screen is expected to react to left.
                when (val r = groups.leave(conversationId)) {
                    is AppResult.Success -> _uiState.update { it.copy(busy = false, left = true) }
                    is AppResult.Failure ->
                        _uiState.update { s ->
                            // A 409 means ownership has to be transferred before leaving.
                            val transferFirst = (r.error as? DomainError.Service)?.status == 409
                            // Every failure other than a 409 service error shows the generic
                            // message.
                            s.copy(
                                busy = false,
                                error =
                                    if (transferFirst) {
                                        UiText.Res(R.string.group_error_transfer_first)
                                    } else {
                                        UiText.Res(R.string.group_error_generic)
                                    },
                            )
                        }
                }
            }
        }

        /**
         * Runs a roster mutation, then refreshes the roster. A failure surfaces a
         * localized error.
         */
        private fun act(block: suspend () -> AppResult<*>) {
            // Returns without launching while busy, so overlapping mutations cannot start.
            if (_uiState.value.busy) return
            _uiState.update { it.copy(busy = true, error = null) }
            viewModelScope.launch {
                when (block()) {
                    is AppResult.Success -> {
                        _uiState.update { it.copy(busy = false) }
                        // A new generation supersedes any reload still running.
                        reload(++generation)
                    }
                    is AppResult.Failure ->
                        _uiState.update {
                            // Every failure maps to one generic message; the error detail is not
                            // inspected.
                            it.copy(busy = false, error = UiText.Res(R.string.group_error_generic))
                        }
                }
            }
        }
    }
