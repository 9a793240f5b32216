package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.note.NewNotePoster
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteContent
import app.pritanix.domain.note.NoteRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CanvasViewModel(
    private val newNotes: NewNotePoster,
    private val noteRepository: NoteRepository,
    private val identityRepository: IdentityRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CanvasUiState())

    /**
     * The key this canvas persists its working drawing under.
     */
    private var draftKey: String? = null

    /**
     * Points of the stroke currently being drawn.
     */
    private val inProgress = mutableListOf<NormalizedPoint>()

    /**
     * This device's own user id.
     */
    private var authorUserId: String? = null

    /**
     * Set once a brand new note has been handed to [newNotes]; nothing is auto-sent after that.
     */
    private var handedOff = false

    /**
     * The note actually drawn onto, if any.
     */
    private var liveNote: Note? = null

    /**
     * Whether anything has been drawn since the canvas last came to the front; checked before anything
     * is auto-sent.
     */
    private var drewSinceResumed = false

    /**
     * Serialises the writes of a handed-off note.
     */
    private val draftWrites = Mutex()

    private fun nameOrSomeone(name: String?): UiText =
        name?.let { UiText.Raw(it) } ?: UiText.Res(R.string.common_someone)

    /**
     * Names the partner who posted over this device's unsent work, or `null` when none of the unsent
     * strokes or stickers turned up in [value] without having been posted from here.
     */
    private suspend fun postedByPartner(value: NoteContent, saved: DrawingDraft?, localUserId: String): UiText? {
        if (saved == null || !saved.hasUnsavedWork) return null
        val canonical = value.strokes.mapTo(HashSet()) { it.strokeId } + value.stickers.map { it.stickerId }
        val state = _uiState.value
        val ownPosts = (state.queued + state.settled).flatMapTo(HashSet()) { row ->
            row.strokes.map { it.strokeId } + row.stickers.map { it.stickerId }
        }
        val mine = saved.pending.map { it.strokeId } + saved.pendingStickers.map { it.stickerId }
        // Only ids that reached the note without being posted from here count as a partner's post.
        if (mine.none { it in canonical && it !in ownPosts }) return null
        // The latest revision written by someone other than this device.
        val poster = (noteRepository.cachedHistory(value.note.noteId) as? AppResult.Success)
            ?.value
            ?.lastOrNull { it.authorUserId != localUserId }
            ?.authorUserId
        val name = poster?.let {
            (identityRepository.cachedPeerProfile(it) as? AppResult.Success)?.value?.displayName
        }
        // Falls back to the generic "someone" string when the poster or their name is unknown.
        return nameOrSomeone(name)
    }

    /**
     * Posts the note if nothing stands in the way; otherwise returns the reason it was skipped.
     */
    fun autoSend(inFront: Boolean = true): String? {
        val state = _uiState.value
        val reason = when {
            !inFront -> "canvas not in front"
            !state.loaded || authorUserId == "unknown" -> "not initialised"
            // A post generation above zero with no unsaved work means the current drawing has
            // already gone out.
            handedOff || (state.postGeneration > 0 && !state.draft.hasUnsavedWork) -> "already sent"
            state.posting -> "send in progress"
            inProgress.isNotEmpty() -> "a stroke is still being drawn"
            state.note != null || state.conversationId != null || state.peerUserId != null -> null
            else -> "no recipient"
        }
                ?: if (state.conversationGone) "conversation no longer available"
                else if (state.placingSticker) "something is being placed"
                else if (!state.canPost) "empty note"
                else if (!drewSinceResumed) "nothing drawn since the canvas came to the front"
                else null
        if (reason == null) post()
        return reason
    }

    /**
     * Sends the note.
     */
    fun post() {
        if (!_uiState.value.canPost || inProgress.isNotEmpty()) return
        // A sticker still in the tray at send time is posted too.
        if (_uiState.value.activeSticker != null) {
            if (_uiState.value.writing != null) putDownWords() else applySticker()
        }
        // Re-read because placing the tray sticker has just changed the state.
        val state = _uiState.value
        // Checked again since placing the sticker may have left nothing postable.
        if (!state.canPost) return
        val chat = state.conversationId
        val livePost = liveNote
        if (state.note == null && chat != null && state.peerUserId == null && livePost == null) {
            // A brand new note in an existing conversation is handed to the poster, which must finish
            // even if this screen goes away.
            handedOff = true
            // Captured now so the launched write uses the key the draft had at send time.
            val key = draftKey
            // NonCancellable keeps the hand-off running to the end even if viewModelScope is
            // cancelled when this screen goes away; the mutex keeps two hand-offs from writing at
            // once.
            viewModelScope.launch(NonCancellable) {
                draftWrites.withLock {
                    newNotes.post(key, chat, state.draft, state.backgroundPath)
                }
            }
            _uiState.update {
                // Bumping the generation lets autoSend's "already sent" check see this post.
                it.copy(postGeneration = it.postGeneration + 1).withDefaultBrushes()
            }
            return
        }
        _uiState.update {
            it.copy(posting = true, failure = null, sticky = false)
        }
        viewModelScope.launch {
            postNote(state, livePost)
        }
    }

}
