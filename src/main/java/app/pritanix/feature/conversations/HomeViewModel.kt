package app.pritanix.feature.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.attention.AttentionRepository
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.conversation.LatestNote
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.friend.FriendRepository
import app.pritanix.domain.friend.FriendRequestDirection
import app.pritanix.domain.friend.FriendRequestStatus
import app.pritanix.domain.group.GroupRepository
import app.pritanix.domain.health.HealthRepository
import app.pritanix.domain.home.HomeLayoutPreferences
import app.pritanix.domain.home.TilePin
import app.pritanix.domain.home.TileSize
import app.pritanix.domain.home.TileSpot
import app.pritanix.domain.home.homeOrder
import app.pritanix.domain.home.packHome
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.invitation.RelationshipType
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.NoLiveNotes
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.partner.PartnerRepository
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.storage.LocalStorageRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Whether a conversation has a started draft: a background other than the
 * blank one, or unsaved work.
 */
suspend fun DrawingDraftRepository.hasStartedDraft(conversationId: String): Boolean {
    // Drafts are stored under "draft:" plus the id. Any failed load counts as no draft, so this
    // returns false.
    val draft = (load("draft:$conversationId") as? AppResult.Success)?.value
    return draft != null && (draft.background !is CanvasBackground.Blank || draft.hasUnsavedWork)
}

/**
 * Without a layout store or live notes supplied, the layout lives in memory and no live drawing is
 * shown.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val healthRepository: HealthRepository,
    private val localStorageRepository: LocalStorageRepository,
    private val conversationRepository: ConversationRepository,
    private val groupRepository: GroupRepository,
    private val friendRepository: FriendRepository,
    private val partnerRepository: PartnerRepository,
    private val attentionRepository: AttentionRepository,
    private val invitationRepository: InvitationRepository,
    private val noteRepository: NoteRepository,
    private val drafts: DrawingDraftRepository,
    internal val homeLayout: HomeLayoutPreferences = MemoryHomeLayout(),
    private val liveNotes: LiveNotes = NoLiveNotes,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    private var picturesJob: Job? = null
    private var picturesAgain = false

    init {
        // Mirror the live drawing into the state.
        viewModelScope.launch {
            liveNotes.drawing.collect { drawing ->
                _uiState.update { it.copy(drawing = drawing) }
            }
        }
        viewModelScope.launch { homeLayout.choices.collect { choices -> _uiState.update { it.copy(layout = choices, layoutLoaded = true) } } }
        // Store the settled spots and sizes whenever they differ from the stored layout.
        viewModelScope.launch { SettlementFlow(_uiState).collect(SettlementCollector(this@HomeViewModel)) }

        // Place the partner's tile whenever the tiles or the stored partner slot change.
        viewModelScope.launch {
            // Only changes to the slot or the tiles pass through. Clearing the slot emits once
            // more, and that run returns at the null check.
            _uiState.map { it.layout.partnerSlot to it.tiles }
                .distinctUntilChanged()
                .collect { adoptPartnerSlot(_uiState.value) }
        }

        // Load previews whenever the notes shown on the tiles change.
        viewModelScope.launch {
            // Previews reload only when the set of latest notes shown on tiles changes, not on
            // every state update.
            _uiState.map { state -> state.tiles.mapNotNull { it.latest } }.distinctUntilChanged()
                .collect { refreshPictures() }
        }

        // Show the cached timeline as it arrives, so Home is never blank while the network is slow.
        viewModelScope.launch {
            // Each cached list is sorted with the partner known at that moment. `refreshContacts`
            // sorts again once the partner is read.
            conversationRepository.observeCachedConversations().collect { conversations ->
                _uiState.update { it.copy(conversations = orderedBy(conversations, it.partnerUserId)) }
            }
        }
        viewModelScope.launch {
            attentionRepository.pendingPartnerProposal.collect { pending ->
                _uiState.update { it.copy(hasPartnerProposal = pending) }
            }
        }
        viewModelScope.launch {
            attentionRepository.pendingFriendRequest.collect { pending ->
                _uiState.update { it.copy(hasFriendRequest = pending) }
            }
        }
        refreshContacts()
        // Runs without fetching conversations, so the first screen doesn't wait on the network.
        refresh()
    }

    /** Pin a conversation's tile to a cell on a page. */
    fun pin(conversationId: String, page: Int, column: Int, row: Int) {
        viewModelScope.launch {
            homeLayout.setPin(conversationId, TilePin(page, column, row, System.currentTimeMillis()))
        }
    }

    /** Let a tile take any free space on its page again. */
    fun unpin(conversationId: String) {
        viewModelScope.launch {
            // Keep the tile where it currently sits as its spot, so the other tiles hold still.
            val placed = _uiState.value.placements.find { it.id == conversationId }
            // A tile with no current placement only loses its pin.
            if (placed != null) {
                val layout = _uiState.value.layout
                homeLayout.settle(
                    layout.spots + (conversationId to TileSpot(placed.page, placed.column, placed.row)),
                    layout.autoSizes,
                )
                // A tile that was never resized keeps the size it currently has.
                if (conversationId !in layout.sizes) homeLayout.setSize(conversationId, placed.size)
            }
            // Runs after the spot is saved, so the tile has a place to fall back to once it is
            // unpinned.
            homeLayout.setPin(conversationId, null)
        }
    }

    /** Resize a tile at the given cell and store the resulting layout. */
    fun resize(conversationId: String, size: TileSize, column: Int, row: Int, page: Int) {
        // The layout is computed from the current state right away, before saving it.
        val (layout) = _uiState.value.resized(conversationId, size, column, row, page)
        viewModelScope.launch {
            homeLayout.settle(layout.spots, layout.autoSizes)
            // If the resized layout pins this tile, that pin is stored again before the new size.
            layout.pins[conversationId]?.let { homeLayout.setPin(conversationId, it) }
            homeLayout.setSize(conversationId, size)
        }
    }

    /**
     * Put the partner's tile at the stored partner slot, pin it there unless it is already pinned,
     * and clear the slot.
     */
    internal suspend fun adoptPartnerSlot(state: HomeUiState) {
        val slot = state.layout.partnerSlot ?: return
        val partner = state.tiles.firstOrNull { it.isPartner }
        // The slot is kept, so placement runs again when the partner's tile appears.
        if (partner == null) return                                    // no one to place yet
        val ids = state.tiles.map { it.conversationId }
        val order = homeOrder(ids, partner.conversationId, slot)
        val byId = state.tiles.associateBy { it.conversationId }
        val sizes = order.mapNotNull { id -> byId[id]?.let { id to state.sizeOf(it) } }.toMap()
        // Packs the tiles in the order they would have with the partner at the slot, to find the
        // cell the partner lands in.
        val cell = packHome(order, sizes).firstOrNull { it.id == partner.conversationId }
        // A pin the partner already has is kept as it is. The slot is cleared either way.
        if (cell != null && partner.conversationId !in state.layout.pins) {
            homeLayout.setPin(partner.conversationId, TilePin(cell.page, cell.column, cell.row))
        }
        // Cleared even when no cell was found, so the slot is used only once.
        homeLayout.setPartnerSlot(null)
    }

    /** Whether a drawing draft has been started for this conversation. */
    suspend fun hasStartedDraft(conversationId: String): Boolean =
        drafts.hasStartedDraft(conversationId)

    /** Fetch the conversations again, then reload the tile pictures. */
    fun refreshGallery() {
        viewModelScope.launch {
            // The fetch result is not checked. Pictures reload even if it fails.
            conversationRepository.conversations()
            refreshPictures()
        }
    }

    /**
     * Put a preview on every tile: collect each conversation's newest drawn note and any picture
     * still waiting to go up, then load the previews, from the cache first and otherwise from the
     * server.
     */
    fun refreshPictures() {
        // If a run is already going, ask it to go round once more instead of starting another.
        if (picturesJob?.isActive == true) {
            // The running pass sees this flag when it finishes and loops again, so two runs never
            // write previews at the same time.
            picturesAgain = true
            return
        }
        picturesJob = viewModelScope.launch {
            // The flag is cleared at the top of each pass, so any number of requests made during a
            // pass lead to exactly one more pass, which reads the state as it is by then.
            do {
                picturesAgain = false
                val tiles = _uiState.value.conversations
                val latest = mutableMapOf<String, LatestNote>()
                val queued = mutableMapOf<String, PendingPicture>()
                for (conversation in tiles) {
                    val id = conversation.conversationId
                    val notes = (noteRepository.cachedNotes(id) as? AppResult.Success)?.value ?: continue
                    notes.newestDrawn()?.let { latest[id] = it }
                    // The most recently updated note may still have a picture waiting to go up.
                    notes.maxByOrNull { it.updatedAt }
                        ?.let { newest ->
                            (noteRepository.pendingComposite(newest.noteId) as? AppResult.Success)?.value
                                ?.let { queued[id] = PendingPicture(newest.noteId, it, newest.updatedAt) }
                        }
                }
                // Both maps are replaced whole, so a conversation whose cached notes can't be read
                // loses its latest note and pending picture.
                _uiState.update { it.copy(localLatest = latest, pending = queued) }
                for (tile in _uiState.value.tiles) {
                    val note = tile.latest ?: continue
                    val key = note.previewKey()
                    // Previews already loaded are kept and not fetched again. A failed load leaves
                    // the key absent, so a later pass retries it.
                    if (key !in _uiState.value.previews) {
                        val path = (noteRepository.cachedComposite(note.noteId, note.revisionId) as? AppResult.Success)?.value
                            ?: (noteRepository.composite(note.noteId, note.revisionId) as? AppResult.Success)?.value
                        if (path != null) _uiState.update { it.copy(previews = it.previews + (key to path)) }
                    }
                }
            } while (picturesAgain)
        }
    }

    /** Read the cached relationships, find the partner and re-order the conversations by them. */
    fun refreshContacts() {
        viewModelScope.launch {
            (invitationRepository.cachedRelationships() as? AppResult.Success)?.value?.let { rels ->
                val partner = rels.firstOrNull { it.type == RelationshipType.PARTNER }
                val empty = rels.isEmpty()
                // If the relationships can't be read, the state is left untouched.
                _uiState.update { it.copy(conversations = orderedBy(it.conversations, partner?.peerUserId), partnerUserId = partner?.peerUserId, hasNoContacts = empty) }
            }
        }
    }

    /** Put the partner's conversation first, then the most recently updated, then by id. */
    internal fun orderedBy(list: List<Conversation>, partnerUserId: String?): List<Conversation> =
        list.sortedWith(ConversationIdTieBreaker(UpdatedAtDescendingTieBreaker(PartnerDirectFirst(partnerUserId))))

    /**
     * Ask the server what is waiting on you: an incoming friend request, an incoming partner
     * proposal, and store the answers.
     */
    private suspend fun refreshAttention() {
        (friendRepository.requests() as? AppResult.Success)?.let { result ->
            attentionRepository.setPendingFriendRequest(
                result.value.any { it.direction == FriendRequestDirection.INCOMING && it.status == FriendRequestStatus.PENDING },
            )
        }
        (partnerRepository.proposals() as? AppResult.Success)?.let { result ->
            attentionRepository.setPendingPartnerProposal(result.value.pendingIncoming().isNotEmpty())
        }
    }

    fun refresh(fetchConversations: Boolean = false) {
        // `checking` is set before the launch, so a second call made before this run finishes
        // returns at once.
        if (_uiState.value.checking) return

        _uiState.update { it.copy(checking = true, healthError = null, storageError = null) }
        viewModelScope.launch {
            localStorageRepository.recordSync(FOUNDATION_PROBE_KEY, System.currentTimeMillis())
            // A storage failure is recorded, but the health check still runs.
            when (val count = localStorageRepository.trackedResourceCount()) {
                is AppResult.Success -> _uiState.update { it.copy(trackedResources = count.value) }
                is AppResult.Failure -> _uiState.update { it.copy(storageError = count.error) }
            }
            // A failed check clears the old health value so stale data isn't shown next to the
            // error.
            when (val health = healthRepository.check()) {
                is AppResult.Success -> _uiState.update { it.copy(health = health.value, healthError = null) }
                is AppResult.Failure -> _uiState.update { it.copy(health = null, healthError = health.error) }
            }
            // Each attention answer is stored on its own. A failed request leaves its stored flag
            // unchanged.
            refreshAttention()
            // Only explicit pullers should wait behind the conversation fetch. Opening the
            // timeline must not.
            if (!fetchConversations) {
                // Without a fetch, the cached timeline stands in and Home counts as loaded.
                _uiState.update { it.copy(conversationsLoaded = true) }
            } else {
                when (val conversations = conversationRepository.conversations()) {
                    is AppResult.Success -> _uiState.update {
                        it.copy(conversations = orderedBy(conversations.value, it.partnerUserId), conversationsLoaded = true)
                    }
                    is AppResult.Failure -> _uiState.update { it.copy(conversationsLoaded = true) }
                }
            }
            _uiState.update { it.copy(checking = false) }
        }
    }

    /** Leave a group you belong to. */
    fun leaveGroup(conversationId: String) = changeConversation(
        conversationId = conversationId,
        optimistic = true,
    ) {
        groupRepository.leave(conversationId)
    }

    /** Hide a conversation from your timeline. */
    fun deleteConversation(conversationId: String) = changeConversation(conversationId) {
        conversationRepository.hideForMe(conversationId)
    }

    /** Forget a conversation that can no longer be reached, on this device only. */
    fun removeInaccessibleConversation(conversationId: String) = changeConversation(conversationId) {
        conversationRepository.forgetLocally(conversationId)
    }

    private fun changeConversation(
        conversationId: String,
        optimistic: Boolean = false,
        action: suspend () -> AppResult<Unit>,
    ) {
        // Only one change runs at a time. A second call while one is pending is dropped without
        // any error.
        if (_uiState.value.removingConversation != null) return
        // Taken before the optimistic removal. On failure this whole list comes back, replacing
        // any list that arrived in the meantime.
        val restoredConversations = _uiState.value.conversations
        _uiState.update {
            val updated = if (optimistic) {
                it.conversations.filterNot { conversation -> conversation.conversationId == conversationId }
            } else {
                it.conversations
            }
            it.copy(
                conversations = updated,
                removingConversation = conversationId,
                conversationError = null,
            )
        }
        viewModelScope.launch {
            // On success the list is left as it is. Without the optimistic flag, the tile stays
            // until the list is updated from elsewhere.
            when (val result = action()) {
                is AppResult.Success -> _uiState.update {
                    it.copy(removingConversation = null, conversationError = null)
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(
                        conversations = if (optimistic) restoredConversations else it.conversations,
                        removingConversation = null,
                        conversationError = conversationErrorText(result.error),
                    )
                }
            }
        }
    }

    /** The message shown when changing a conversation failed: offline, or a general failure. */
    private fun conversationErrorText(error: DomainError): UiText =
        if (error is DomainError.Offline) {
            UiText.Res(R.string.home_error_offline)
        } else {
            UiText.Res(R.string.home_error_remove)
        }

    private companion object {
        const val FOUNDATION_PROBE_KEY = "foundation_probe"
    }
}
