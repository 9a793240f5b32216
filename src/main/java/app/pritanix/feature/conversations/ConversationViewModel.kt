package app.pritanix.feature.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.NewNotePost
import app.pritanix.domain.note.NewNotePoster
import app.pritanix.domain.note.NoLiveNotes
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteListFreshness
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.PhotoRepository
import app.pritanix.domain.push.NoteUpdateBus
import app.pritanix.domain.widget.WidgetRefreshScheduler
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Browses one conversation: its notes, the in-progress drafts, each note's contributors and the
 * selection the delete sheet acts on.
 */
class ConversationViewModel
    @Inject
    constructor(
        internal val notes: NoteRepository,
        private val identity: IdentityRepository,
        internal val noteUpdates: NoteUpdateBus,
        private val freshness: NoteListFreshness,
        internal val widgets: WidgetRefreshScheduler,
        private val conversations: ConversationRepository,
        private val outbox: OutboxRepository,
        private val drafts: DrawingDraftRepository,
        private val draftPreviews: DraftPreviewRepository,
        private val photos: PhotoRepository,
        private val newNotes: NewNotePoster,
        private val media: MediaRepository,
        private val liveNotes: LiveNotes = NoLiveNotes,
    ) : ViewModel() {
        internal val _uiState = MutableStateFlow(ConversationUiState())
        val uiState: StateFlow<ConversationUiState> = _uiState.asStateFlow()

        // Stays blank until load. Refresh paths return early while it is blank.
        internal var conversationId: String = ""

        init {
            // Drafts of notes that already have a queued revision are dropped.
            viewModelScope.launch {
                // Every emission checks drafts for every listed note id.
                outbox.pending().collect { revisions -> dropDraftsFor(revisions.map { it.noteId }) }
            }
            // The queued and blocked revisions per note, for the cards' sending state.
            viewModelScope.launch { outbox.pending().collect(RevisionRowsCollector(this@ConversationViewModel)) }

            // The new-note draft's posting state comes from the poster rather than the Outbox.
            viewModelScope.launch {
                var previous: Map<String, NewNotePost> = emptyMap()
                newNotes.attempts.collect { attempts ->
                    // Only this conversation's new-note attempt matters here.
                    val key = newNoteDraftKey(conversationId)
                    // Only a change in this conversation's entry triggers a draft reload, so
                    // attempts in other conversations cause no work. Before load the key is built
                    // from a blank id, and refreshDrafts ignores that.
                    val changed = attempts[key] != previous[key]
                    // A finished attempt has put its note in the cache: reload the notes from it.
                    val finished = key in previous && key !in attempts
                    previous = attempts
                    if (finished) refreshFromCache() else if (changed) refreshDrafts()
                }
            }
            // A rendered preview finishing is what makes the in-progress card show its thumbnail.
            viewModelScope.launch {
                draftPreviews.updates.collect { refreshDrafts() }
            }
            // Live updates from peers, offered until dismissed.
            viewModelScope.launch {
                noteUpdates.updates.collect(UpdatesCollector(this@ConversationViewModel))
            }
        }

        /** Clears the unsaved drafts of the given notes, then refreshes the draft indicators if any went. */
        internal suspend fun dropDraftsFor(noteIds: Collection<String>) {
            // Drafts are refreshed once after the loop, not once per cleared note.
            var dropped = false
            for (noteId in noteIds) {
                val draft = (drafts.load(noteId) as? AppResult.Success)?.value
                // A draft that fails to load, or has no unsaved work, is left as it is.
                if (draft != null && draft.hasUnsavedWork) {
                    drafts.clear(noteId)
                    draftPreviews.clearDraft(noteId)
                    dropped = true
                }
            }
            if (dropped) refreshDrafts()
        }

        /** Whether a draft has been started in the given conversation. */
        suspend fun hasStartedDraft(conversationId: String): Boolean =
            drafts.hasStartedDraft(conversationId)

    /**
     * Re-checks the local notes cache and the drafts when the conversation screen returns to the
     * foreground.
     */
    fun resumed() {
        // Before load there is no conversation to re-check.
        if (conversationId.isBlank()) return
        viewModelScope.launch {
            refreshFromCache()
            refreshDrafts()
        }
    }

    /** Starts observing the conversation and refreshing from the offline store and then the backend. */
    fun load(conversationId: String) {
        this.conversationId = conversationId

        viewModelScope.launch {
            // Feeding _uiState back into combine keeps the live set limited to notes on screen.
            // The collect writes _uiState again, so distinctUntilChanged is what stops each write
            // from feeding another identical one.
            combine(liveNotes.drawing, _uiState) { drawing, state ->
                liveNotesFor(drawing, state, conversationId).filter { live -> state.notes.any { it.noteId == live.noteId } }
            }
                .distinctUntilChanged()
                .collect { live -> _uiState.update { it.copy(drawingNow = live) } }
        }

        viewModelScope.launch {
            (conversations.cachedConversations() as? AppResult.Success)?.value
                ?.firstOrNull { it.conversationId == conversationId }
                ?.let { conversation -> _uiState.update { it.copy(conversation = conversation) } }
        }
        viewModelScope.launch {
            (identity.cachedProfile() as? AppResult.Success)?.value?.let { profile -> _uiState.update { it.copy(currentUserId = profile.userId) } }
            val refreshed = (identity.profile() as? AppResult.Success)?.value
            refreshed?.let { profile -> _uiState.update { it.copy(currentUserId = profile.userId) } }
        }
        viewModelScope.launch {
            val cached = (notes.cachedNotes(conversationId) as? AppResult.Success)?.value
            if (cached != null) {
                _uiState.update { it.copy(loading = false, notes = cached) }
                loadPreviews(cached)
            }
            refreshDrafts()
            // The backend is read only when there is no cache or the last read is at least five
            // minutes old. The spinner shows only when nothing cached is on screen.
            if (cached == null || staleEnoughToRead()) refreshNow(cached == null, fallback = cached)
        }
    }

    internal suspend fun refreshFromCache() {
        // Leaves the state untouched when the cache cannot be read.
        val cached = (notes.cachedNotes(conversationId) as? AppResult.Success)?.value ?: return
        _uiState.update { it.copy(loading = false, notes = cached) }
        loadPreviews(cached)
        refreshDrafts()
    }

    internal suspend fun refreshDrafts() {
        if (conversationId.isBlank()) return
        val newKey = newNoteDraftKey(conversationId)
        // Drafts are looked up only for notes currently listed plus this conversation's new-note
        // key.
        val ids = _uiState.value.notes.map { it.noteId } + newKey
        val stored = (drafts.loadAll(ids) as? AppResult.Success)?.value.orEmpty().filterValues { it.hasUnsavedWork }
        // The new-note draft's posting state and failure come from the poster.
        val poster = newNotes.attempts.value[newKey]
        val byKey =
            stored.mapValues { (key, draft) ->
                val preview = (draftPreviews.draftPreview(key) as? AppResult.Success)?.value
                    ?: render(key, draft)
                InProgress(
                    previewPath = preview,
                    posting = key == newKey && poster == NewNotePost.Posting,
                    failure = (poster as? NewNotePost.Failed)?.reason?.takeIf { key == newKey }?.let(::newNoteFailureText),
                )
            }
        // The new-note entry is split out so progress holds only drafts of existing notes.
        _uiState.update { it.copy(notesInProgress = byKey - newKey, newNoteInProgress = byKey[newKey]) }
    }

    private suspend fun render(key: String, draft: DrawingDraft): String? {
        val background = draft.background
        // A photo background yields a path and a colour background yields an argb. Any other
        // background, or a failed photo lookup, passes neither.
        val path =
            (background as? CanvasBackground.Photo)
                ?.let { (photos.path(it.photo.photoId) as? AppResult.Success)?.value }
        val argb = (background as? CanvasBackground.Colour)?.argb
        return (draftPreviews.renderDraft(key, draft.aspectRatio, draft.visibleMarks, path, argb) as? AppResult.Success)?.value
    }

    /**
     * Re-pulls from the backend, unless the stack was read within the last few seconds, in which
     * case the local cache is shown instead.
     */
    fun refresh() {
        viewModelScope.launch {
            // Within ten seconds of the last recorded read, a manual refresh shows the cache
            // instead. For example, a read at t and a refresh at t+4s uses the cache, while a
            // refresh at t+12s contacts the backend.
            if (System.currentTimeMillis() - freshness.lastReadAt(conversationId) < MANUAL_RELOAD_INTERVAL_MILLIS) {
                refreshFromCache()
                return@launch
            }
            _uiState.update { it.copy(reloading = true) }
            refreshNow(showLoading = false, fallback = null)
            _uiState.update { it.copy(reloading = false) }
        }
    }

    /** Whether the cached stack is old enough that entering the conversation reads it again. */
    private fun staleEnoughToRead(): Boolean =
        System.currentTimeMillis() - freshness.lastReadAt(conversationId) >= ENTRY_READ_INTERVAL_MILLIS

    internal suspend fun refreshNow(showLoading: Boolean, fallback: List<Note>?) {
        if (conversationId.isBlank()) return
        if (showLoading) _uiState.update { it.copy(loading = true, error = null) }
        val result = notes.notes(conversationId)
        when (result) {
            is AppResult.Success -> {
                // The read time is recorded only on success, so a failed read does not delay the
                // next entry read.
                freshness.recordRead(conversationId, System.currentTimeMillis())
                _uiState.update { it.copy(loading = false, notes = result.value) }
                loadPreviews(result.value)
            }
            // On failure the fallback stack stays on screen; without one, the error shows only for a loading read.
            else -> {
                if (fallback != null) {
                    _uiState.update { it.copy(loading = false, notes = fallback) }
                    loadPreviews(fallback)
                } else {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            error = if (showLoading) UiText.Res(R.string.conversation_error_load) else it.error,
                        )
                    }
                }
                // A failed read also skips the draft refresh below.
                return
            }
        }
        refreshDrafts()
    }

    /** Dismisses the incoming update for one note. */
    fun dismissIncomingUpdate(noteId: String) {
        noteUpdates.dismiss(noteId)
    }

    internal fun loadPreviews(locatedNotes: List<Note>) {
        viewModelScope.launch {
            // Notes are handled one after another in a single coroutine.
            loadNotePreviews(locatedNotes)
        }
    }

    /**
     * Loads and resolves one note's contributor display names and cached avatars, kept only when
     * at least two members contributed to its current revision.
     */
    internal suspend fun loadContributors(note: Note) {
        val revisionId = note.currentRevisionId
        val userIds = revisionId?.let { (notes.contributors(note.noteId, it) as? AppResult.Success)?.value }.orEmpty()
        // A note with no current revision, or a failed lookup, counts as no contributors. Its
        // entry is then removed.
        if (userIds.size < 2) {
            _uiState.update { it.copy(contributors = it.contributors - note.noteId) }
            return
        }
        val members = _uiState.value.conversation?.members?.associateBy { it.userId }.orEmpty()
        val ownProfile = (identity.cachedProfile() as? AppResult.Success)?.value
        val contributors =
            userIds.map { userId ->
                val displayName =
                    members[userId]?.displayName
                        ?: if (ownProfile != null && userId == ownProfile.userId) {
                            ownProfile.displayName
                        } else {
                            (identity.cachedPeerProfile(userId) as? AppResult.Success)?.value?.displayName.orEmpty()
                        }
                Contributor(
                    userId = userId,
                    displayName = displayName,
                    avatarPath = contributorAvatar(userId, ownProfile?.userId, ownProfile?.avatarMediaId),
                )
            }
        _uiState.update { it.copy(contributors = it.contributors + (note.noteId to contributors)) }
    }

    private suspend fun contributorAvatar(userId: String, ownUserId: String?, ownAvatarMediaId: String?): String? {
        val mediaId =
            if (userId == ownUserId) {
                ownAvatarMediaId
            } else {
                (identity.cachedPeerProfile(userId) as? AppResult.Success)?.value?.avatarMediaId
            }
                ?: return null
        // Null when the user has no avatar media id or no cached copy exists.
        return (media.cachedCopy(mediaId) as? AppResult.Success)?.value
    }

    fun createNote(onCreated: (String) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(creating = true, error = null) }
            val result = notes.create(conversationId, null)
            if (result is AppResult.Success) {
                _uiState.update { it.copy(creating = false) }
                onCreated(result.value.noteId)
            } else {
                _uiState.update { it.copy(creating = false, error = UiText.Res(R.string.conversation_error_create)) }
            }
        }
    }

    /** Adds/removes a note from the current selection. */
    fun toggleSelection(noteId: String) {
        _uiState.update {
            val next = if (noteId in it.selection) it.selection - noteId else it.selection + noteId
            it.copy(selection = next)
        }
    }

    fun clearSelection() {
        _uiState.update { it.copy(selection = emptySet()) }
    }

    /** Deletes the selected notes, the bottom sheet's single action. */
    fun deleteSelected() {
        val plan = _uiState.value.deletePlan
        // Does nothing for an empty plan or while a delete is already running.
        if (plan.count == 0 || _uiState.value.deleting) return
        viewModelScope.launch {
            _uiState.update { it.copy(deleting = true, error = null) }
            val removed = mutableSetOf<String>()
            val failed = mutableSetOf<String>()
            (plan.forEveryone + plan.forMe).forEach { noteId ->
                val result =
                    if (noteId in plan.forEveryone) {
                        notes.delete(noteId)
                    } else {
                        notes.deleteForMe(noteId)
                    }
                if (result is AppResult.Success) removed += noteId else failed += noteId
            }
            _uiState.update {
                it.copy(
                    deleting = false,
                    notes = it.notes.filterNot { n -> n.noteId in removed },
                    previews = it.previews - removed,
                    selection = failed,
                    error =
                        if (failed.isNotEmpty()) {
                            // The plural is chosen by the failure count. For example, 2 failures
                            // out of 5 selected gives a count of 2.
                            UiText.Plural(R.plurals.conversation_error_delete, failed.size)
                        } else {
                            null
                        },
                )
            }
            // Widgets are refreshed only when at least one note went.
            if (removed.isNotEmpty()) widgets.refresh(conversationId)
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(error = null) }
    }

    /** Deletes a note for the signed-in member only. */
    fun deleteForMe(noteId: String, onDeleted: () -> Unit = {}) = delete(noteId, onDeleted) { notes.deleteForMe(noteId) }

    /** Deletes a note for everyone. */
    fun deleteForEveryone(noteId: String, onDeleted: () -> Unit = {}) = delete(noteId, onDeleted) { notes.delete(noteId) }

    private fun delete(
        noteId: String,
        onDeleted: () -> Unit,
        action: suspend () -> AppResult<Unit>,
    ) {
        viewModelScope.launch {
            // On failure the list is unchanged, no error is shown and onDeleted is not called.
            if (action() is AppResult.Success) {
                _uiState.update { it.copy(notes = it.notes.filterNot { n -> n.noteId == noteId }) }
                onDeleted()
                widgets.refresh(conversationId)
            }
        }
    }

    companion object {
        /** Minimum age of the cached stack before entering the conversation reads it from the backend again. */
        const val ENTRY_READ_INTERVAL_MILLIS: Long = 5 * 60_000L

        /** Minimum age of the cached stack before a manual refresh contacts the backend. */
        const val MANUAL_RELOAD_INTERVAL_MILLIS: Long = 10_000L

        /** Key of the sketch for the conversation's next, still empty, note. */
        fun newNoteDraftKey(conversationId: String): String = "draft:$conversationId"
    }
}
