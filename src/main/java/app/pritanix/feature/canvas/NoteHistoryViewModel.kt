package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.identity.PeerProfile
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.note.Revision
import app.pritanix.domain.note.SharedOccasions

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the history screen: lists a note's revisions newest-first, resolves their composites and
 * participants on demand, and removes the newest revision.
 */
class NoteHistoryViewModel @Inject constructor(
    private val notes: NoteRepository,
    private val identity: IdentityRepository,
    private val media: MediaRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(NoteHistoryUiState())
    val uiState: StateFlow<NoteHistoryUiState> = _uiState.asStateFlow()

    private var noteId = ""

    /** The revision list last applied to the displayed entries. */
    private var revisions: List<Revision> = emptyList()

    fun load(id: String) {
        // Set before launching so later calls on this instance use this note id.
        noteId = id
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            // Falls back to a fresh profile fetch; if both fail, myUserId is null and no entry is
            // marked as mine.
            val myUserId = (identity.cachedProfile() as? AppResult.Success)?.value?.userId
                ?: (identity.profile() as? AppResult.Success)?.value?.userId
            // Read from the cache only; a note not cached leaves the creator null.
            val creatorUserId = (notes.cachedNote(noteId)
                as? AppResult.Success<Note?>)?.value?.creatorUserId
            _uiState.update { it.copy(myUserId = myUserId, noteCreatorUserId = creatorUserId) }

            // Cache first so a cached history shows before the fresh one; resolve only the
            // already-cached composites here.
            (notes.cachedHistory(noteId) as? AppResult.Success)?.let { cached ->
                applyRevisions(cached.value, myUserId, stillLoading = false)
                resolveCachedImages()
            }

            when (val fresh = notes.history(noteId)) {
                is AppResult.Success -> applyRevisions(fresh.value, myUserId, stillLoading = false)
                is AppResult.Failure -> {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            error = if (it.entries.isEmpty()) UiText.Res(R.string.history_load_failed) else null,
                        )
                    }
                    // Skips the second image pass; the cached pass above already ran for any
                    // cached entries.
                    return@launch
                }
            }
            // Resolve only the composites already held locally; the rest load on demand from [ensureImages].
            resolveCachedImages()
        }
    }

    /** Mirrors [newList] into [revisions] and the displayed entries, newest-first, keeping each surviving
     *  revision's resolved images/participants and dropping only those now removed. */
    private suspend fun applyRevisions(newList: List<Revision>, myUserId: String?, stillLoading: Boolean) {
        revisions = newList
        // Names are per-author (not per-revision), so resolve each once; the own user gets none.
        val nameByUserId = newList.map { it.authorUserId }.distinct().associateWith { userId ->
            if (userId == myUserId) null
            else (identity.cachedPeerProfile(userId) as? AppResult.Success<PeerProfile?>)?.value?.displayName
        }
        _uiState.update { current ->
            // Keyed by revision id so composites and participants already resolved survive a refresh
            // of the list.
            val kept = current.entries.associateBy { it.revision.revisionId }
            current.copy(
                loading = stillLoading,
                entries = newList.sortedByDescending { it.sequence }.map { revision ->
                    val prior = kept[revision.revisionId]
                    RevisionEntry(
                        revision = revision,
                        compositePath = prior?.compositePath,
                        isMine = revision.authorUserId == myUserId,
                        participants = prior?.participants,
                        authorName = nameByUserId[revision.authorUserId],
                        drawnTogether = SharedOccasions.drawnTogether(revision, newList),
                    )
                },
            )
        }
    }

    /**
     * Shows the already-cached composite for every revision. A composite not yet cached is left null here
     * and fetched on demand when its page is shown ([ensureImages]). Race-safe — see [updateEntry].
     */
    private suspend fun resolveCachedImages() {
        _uiState.value.entries.forEach { entry ->
            val revisionId = entry.revision.revisionId
            (notes.cachedComposite(noteId, revisionId) as? AppResult.Success)?.value
                ?.let { updateEntry(revisionId) { e -> e.copy(compositePath = it) } }
        }
    }

    /**
     * Participant data for a revision: its contributors (resolved via profiles) when recorded, else its
     * single author.
     */
    private suspend fun participantsOf(revision: Revision): List<HistoryParticipant> {
        // Falls back to the author when the lookup fails or returns no contributors.
        val contributors = (notes.contributors(noteId, revision.revisionId, allowNetwork = true)
            as? AppResult.Success)?.value?.takeIf { it.isNotEmpty() }
            ?: listOf(revision.authorUserId)
        // Read once per call and compared against every contributor.
        val profile = (identity.cachedProfile() as? AppResult.Success)?.value
        return contributors.map { userId ->
            val isMe = userId == profile?.userId
            val peer = if (isMe) null
                else (identity.cachedPeerProfile(userId) as? AppResult.Success<PeerProfile?>)?.value
            val avatarMediaId = if (isMe) profile?.avatarMediaId else peer?.avatarMediaId
            // A missing profile or name yields an empty display name.
            val name = (if (isMe) profile?.displayName else peer?.displayName).orEmpty()
            // Resolve the avatar from the local media cache only.
            val copy = avatarMediaId?.let { (media.cachedCopy(it) as? AppResult.Success)?.value }
            HistoryParticipant(userId = userId, displayName = name, avatarPath = copy)
        }
    }

    /** Removes the newest revision: reverts the note to the prior saved revision, or deletes the note when
     *  removing that revision deletes the drawing. */
    fun removeNewest() {
        val snapshot = _uiState.value
        val newest = snapshot.entries.firstOrNull() ?: return
        // Checks use the snapshot read before launch; the removing flag is set only inside the
        // coroutine.
        if (!snapshot.canRemoveNewest || snapshot.removing) return
        viewModelScope.launch {
            _uiState.update { it.copy(removing = true, error = null) }
            // The decision comes from the snapshot, not from state read after launch.
            if (snapshot.removingDeletesDrawing) {
                // The only revision: deleting the note is removing it.
                when (notes.delete(noteId)) {
                    is AppResult.Success -> _uiState.update { it.copy(removing = false, noteDeleted = true) }
                    is AppResult.Failure -> _uiState.update {
                        it.copy(removing = false, error = UiText.Res(R.string.history_remove_failed))
                    }
                }
            } else {
                when (notes.removeLatestRevision(noteId, newest.revision.revisionId)) {
                    is AppResult.Success -> {
                        // Rebuilds from the cached history only; when none is cached, the
                        // displayed entries stay as they were.
                        val full = (notes.cachedHistory(noteId) as? AppResult.Success)?.value
                        if (full != null) applyRevisions(full, snapshot.myUserId, stillLoading = false)
                    }
                    is AppResult.Failure -> {
                        _uiState.update {
                            it.copy(removing = false, error = UiText.Res(R.string.history_remove_failed))
                        }
                        return@launch
                    }
                }
                // Cleared here for every successful removal, including when no cached history was
                // available.
                _uiState.update { it.copy(removing = false) }
            }
        }
    }

    fun dismissError() = _uiState.update { it.copy(error = null) }

    /**
     * Rebuilds only the entry whose id matches, preserving all other entries — so a late,
     * independently-resolved composite/participants set for one entry never blanks the rest.
     */
    private fun updateEntry(revisionId: String, transform: (RevisionEntry) -> RevisionEntry) {
        // The update lambda may run more than once under contention, so the transform must have no
        // side effects.
        _uiState.update { current ->
            current.copy(entries = current.entries.map { if (it.revision.revisionId == revisionId) transform(it) else it })
        }
    }

    /**
     * Resolves the composite and the participants for the entry at [centerIndex] and both of its
     * neighbours, one entry after another. Already-resolved parts are skipped, and results apply
     * race-safely via [updateEntry].
     */
    fun ensureImages(centerIndex: Int) {
        val entries = _uiState.value.entries
        // Order is centre, then previous, then next, dropping out-of-range indices; with three
        // entries, centerIndex 0 gives [0, 1] and centerIndex 2 gives [2, 1].
        val window = listOf(centerIndex, centerIndex - 1, centerIndex + 1).filter { it in entries.indices }
        viewModelScope.launch {
            window.forEach { index ->
                val entry = _uiState.value.entries.getOrNull(index) ?: return@forEach
                val revisionId = entry.revision.revisionId
                // A null composite means not yet resolved; a failed fetch leaves it null so a
                // later call retries.
                if (entry.compositePath == null)
                    (notes.composite(noteId, revisionId) as? AppResult.Success)?.value
                    ?.let { updateEntry(revisionId) { e -> e.copy(compositePath = it) } }
                // An empty participant list counts as resolved and is not fetched again.
                if (entry.participants == null) {
                    val found = participantsOf(entry.revision)
                    updateEntry(revisionId) { e -> e.copy(participants = found) }
                }
            }
        }
    }
}
