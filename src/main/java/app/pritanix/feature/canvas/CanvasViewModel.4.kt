package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.NoLiveNotes
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.photo.CanvasBackground
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CanvasViewModel
    constructor(
        private val noteRepository: NoteRepository,
        private val previews: DraftPreviewRepository,
        private val live: LiveCanvasSession,
        private val liveNotes: LiveNotes,
    ) : ViewModel() {
        // The live note this canvas started, while it is held.
        private var liveNote: Note? = null
        private var liveStart: Job? = null
        private var liveHold: Job? = null
        private val _uiState =
            MutableStateFlow(CanvasUiState(draft = emptyDrawing(), selectedIntent = DrawingIntent.defaults.first()))

        internal var postedLiveNote = false
        private var handedOff = false
        private var joinedLiveNoteId: String? = null
        private var draftKey: String = ""
        private var authorUserId: String = "unknown"
        private var authorDeviceId: String = ""

        private fun startLiveNote() {
            if (liveNotes === NoLiveNotes) return
            val state = _uiState.value
            val chatId = state.conversationId
            if (chatId == null) return
            // Only a new canvas starts a live note, never an existing note or a peer conversation.
            if (state.note != null || state.peerUserId != null) return
            if (!state.loaded) return
            if (state.draft.background is CanvasBackground.Blank) return
            if (liveNote != null || handedOff) return
            liveStart?.cancel()
            liveStart =
                viewModelScope.launch {
                    // Waits 800 ms before starting. Each call cancels the pending start, so quick
                    // background changes start only one note.
                    delay(800)
                    // The author is still "unknown" until it is known, and no note is started for
                    // it.
                    if (authorUserId == "unknown") return@launch
                    val background = _uiState.value.draft.background
                    val backgroundId =
                        if (background is CanvasBackground.Photo) {
                            // A photo background must be uploaded first. If the upload gives null,
                            // no note is started.
                            uploadBackground(background.photo) ?: return@launch
                        } else {
                            null
                        }
                    val success =
                        liveNotes.start(
                            chatId,
                            backgroundId,
                            backgroundColour = (background as? CanvasBackground.Colour)?.argb,
                        ) as? AppResult.Success
                    val note = success?.value ?: return@launch
                    if (handedOff || _uiState.value.draft.background != background) {
                        // Handed off, or the background changed while starting: let this
                        // note go and, unless handed off, start over.
                        liveNotes.release(note.noteId)
                        if (!handedOff) startLiveNote()
                        return@launch
                    }
                    liveNote = note
                    live.activate(
                        conversationId = chatId,
                        noteId = note.noteId,
                        creatorUserId = note.creatorUserId,
                        localUserId = authorUserId,
                        localDeviceId = authorDeviceId,
                    )
                    refreshParticipants()
                    keepHolding(note.noteId)
                }
        }

        private fun restartLiveNote() {
            val held = liveNote
            if (held == null) {
                startLiveNote()
                return
            }
            // Cleared before startLiveNote so its liveNote guard lets the new start through.
            liveNote = null
            liveHold?.cancel()
            liveNotes.release(held.noteId)
            val chatId = _uiState.value.conversationId
            live.activate(
                conversationId = chatId ?: "",
                noteId = "",
                creatorUserId = "",
                localUserId = authorUserId,
                localDeviceId = authorDeviceId,
            )
            startLiveNote()
        }

        /**
         * Whether the live note's paper is shared with participants. When it is,
         * the user is told the paper stays.
         */
        private fun paperIsShared(): Boolean {
            // Besides the result, this sets the "paper stays" message as a side effect whenever it
            // returns true.
            if (liveNote == null) return false
            if (_uiState.value.participants.isEmpty()) return false
            _uiState.update {
                it.copy(
                    composeError =
                        UiText.Res(app.pritanix.core.R.string.canvas_paper_stays),
                )
            }
            return true
        }

        /**
         * Keep the note alive while the canvas stays open.
         *
         * Holds the note every [LIVE_HOLD_INTERVAL_MS] until the server answers
         * 404, then looks the note up: when it is gone or has ended, the live
         * note is treated as ended.
         */
        private fun keepHolding(noteId: String) {
            liveHold?.cancel()
            liveHold =
                viewModelScope.launch {
                    // A child of liveHold, so cancelling liveHold also stops this watcher.
                    launch { watchLiveNote(noteId) }
                    // The first hold comes one interval after starting, 30 s at the current value.
                    delay(LIVE_HOLD_INTERVAL_MS)
                    // Only a 404 ends the loop. Any other failure keeps holding on the next
                    // interval.
                    while (true) {
                        val held = liveNotes.hold(noteId)
                        val error = (held as? AppResult.Failure)?.error
                        if ((error as? DomainError.Service)?.status == 404) break
                        delay(LIVE_HOLD_INTERVAL_MS)
                    }
                    // A failed lookup also gives null here and counts as ended.
                    val now = (noteRepository.note(noteId) as? AppResult.Success)?.value
                    if (now == null || now.live?.ended == true) liveNoteEnded(noteId)
                }
        }

        /**
         * Called when a live note has ended: either the one joined here, or the
         * one this canvas started.
         */
        internal fun liveNoteEnded(noteId: String) {
            // A joined note ending only marks the canvas as posted. Any note held here is left
            // alone.
            if (joinedLiveNoteId == noteId) {
                joinedLiveNoteId = null
                _uiState.update {
                    it.copy(posted = true)
                }
                return
            }
            // Ends of notes this canvas no longer holds are ignored.
            if (liveNote?.noteId != noteId) return
            liveNote = null
            // This may run inside liveHold itself. The steps below do not suspend, so they still
            // complete after the cancel.
            liveHold?.cancel()
            _uiState.update {
                it.copy(
                    draft = it.draft.copy(layers = null, photo = null),
                )
            }
            live.activate(
                conversationId = _uiState.value.conversationId ?: "",
                noteId = "",
                creatorUserId = "",
                localUserId = authorUserId,
                localDeviceId = authorDeviceId,
            )
        }

        /**
         * Persist the draft, render its preview in the background, and call
         * [onSaved].
         */
        fun saveProgress(onSaved: () -> Unit) {
            // Drop the unposted live note's content from the draft before it is saved.
            val invisibleLiveNote = liveNote != null && !postedLiveNote
            if (invisibleLiveNote) {
                _uiState.update {
                    it.copy(draft = it.draft.copy(layers = null, photo = null))
                }
            }
            // State and key are read before persist, so the preview renders the draft as it was
            // saved.
            val state = _uiState.value
            val key = draftKey
            persist()
            // NonCancellable takes the render out of viewModelScope's cancellation, so it still
            // finishes if the screen closes after onSaved.
            viewModelScope.launch(NonCancellable) {
                previews.renderDraft(
                    key,
                    state.draft.aspectRatio,
                    localMarks(state),
                    state.backgroundPath,
                    (state.draft.background as? CanvasBackground.Colour)?.argb,
                )
            }
            // Called without waiting for the preview render.
            onSaved()
        }

        internal companion object {
            /** How often the live note is held. */
            const val LIVE_HOLD_INTERVAL_MS = 30_000L
        }
    }
