/*
 * Builds the canvas screen's state from navigation arguments held in SavedStateHandle. It resumes
 * a visible note by entry id, or by instant for draw intents, and otherwise opens live writing. It
 * then restores a locally saved drawing draft keyed by the note id, or by a "new:" key built from
 * the instant. Draft saves run one at a time under a mutex, and clearing the view model releases
 * any live note and deactivates the live session.
 */
package app.pritanix.feature.canvas

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.Note
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class CanvasViewModel
    @Inject
    constructor(
        savedStateHandle: SavedStateHandle,
        private val notes: NotesRepository,
        private val context: ContextRepository,
        private val contentPolicy: NoteContentPolicy,
        private val spotlight: SpotlightIndexer,
        private val activeNoteIndex: ActiveNoteIndex,
        private val live: LiveCanvasSession,
        private val liveNotes: LiveNotes,
        private val draftRepository: DrawingDraftRepository,
        private val pipeline: ScribePipeline,
        private val ai: AiMemoryService,
        attentionMonitor: ReadingAttentionMonitor,
    ) : ViewModel() {
        private val initial =
            NoteRoute(
                entryId = savedStateHandle.get<String>(Routes.ARG_ENTRY_ID),
                instant = savedStateHandle.get<Long>(Routes.ARG_INSTANT),
                breadcrumbId = savedStateHandle.get<String>(Routes.ARG_BREADCRUMB_ID),
                mode = savedStateHandle.requireEnum(Routes.ARG_MODE, EntryMode.Ambient),
                intent = savedStateHandle.requireEnum(Routes.ARG_INTENT, EntryIntent.Write),
                selectionId = savedStateHandle.get<String>(Routes.ARG_SELECTION_ID),
            )
        private val _uiState = MutableStateFlow(CanvasUiState(instant = initial.instantOrNow()))

        private var handedOff = false
        private var joinedLiveNoteId: String? = null
        private var liveNote: Note? = null
        private var postedLiveNote = false
        // Serializes draft saves so two writes never overlap and isSaving is toggled around one
        // save at a time.
        private val draftWrites = Mutex()
        private var draftKey: String

        init {
            // Runs as a separate coroutine, so the selection origin may reach the state after the
            // synchronous resume logic below has already updated it.
            viewModelScope.launch {
                _uiState.update {
                    it.copy(selectionOrigin = initial.selectionId?.let(notes::selectionOriginOrNull))
                }
            }
            // A note is resumed by entry id, otherwise (when drawing) by its instant.
            val resume =
                initial.entryId?.let { contentPolicy.visibleOrNull(notes.entry(it)) }
                    ?: if (initial.intent == EntryIntent.Draw) {
                        initial.instant?.let { contentPolicy.visibleOrNull(notes.entryAt(it, initial.mode)) }
                    } else {
                        null
                    }
            if (resume != null) {
                // The open is recorded only when openedFromIntent returns a non-null value.
                val toRecord = attentionMonitor.openedFromIntent(resume, initial.mode, sameDay = true)
                if (toRecord != null) attentionMonitor.record(toRecord)
                _uiState.update {
                    // The note's own breadcrumb wins over the route's. The selection id is cleared
                    // because a concrete note is now shown.
                    it.copy(
                        note = resume,
                        mode = resume.mode,
                        breadcrumbId = resume.breadcrumbId ?: initial.breadcrumbId,
                        selectionId = null,
                    )
                }
                // Only the Write intent attaches to the resumed note; a Draw intent just shows it.
                if (initial.intent == EntryIntent.Write) attach(resume.noteId)
            } else {
                _uiState.update { it.copy(mode = initial.mode) }
                if (initial.intent == EntryIntent.Write) openLiveWriting()
            }
            // Restore the local canvas draft.
            draftKey = _uiState.value.note?.noteId ?: "new:${initial.instantOrNow()}"
            val saved = draftRepository.load(draftKey)
            val restored = saved != null
            // With no saved draft, the existing draft is kept and strokesRestored stays false.
            _uiState.update { it.copy(draft = saved ?: _uiState.value.draft, strokesRestored = restored) }
        }

        /** Saves the current draft under [draftWrites], flagging the state as saving meanwhile. Does nothing once handed off. */
        private fun persist() {
            if (handedOff) return
            // Taken before launching, so the save writes the draft as it was at this call, even if
            // the state changes while the coroutine waits for the lock.
            val snapshot = _uiState.value.draft
            viewModelScope.launch {
                draftWrites.withLock {
                    // Checked again because a handoff can occur while the coroutine waits for the
                    // lock.
                    if (handedOff) return@withLock
                    _uiState.update { it.copy(isSaving = true) }
                    draftRepository.save(draftKey, snapshot)
                    _uiState.update { it.copy(isSaving = false) }
                }
            }
        }

        /** Keeps the point's own time offset, falling back to [offset]. */
        private fun NormalizedPoint.stamped(offset: Int): NormalizedPoint =
            copy(timeOffsetMillis = timeOffsetMillis ?: offset)

        private data class BrushConfig(
            val tool: Tool,
            val colorArgb: Int,
            val width: Float,
            val opacity: Float,
        )

        // The live note's id is preferred over the joined id. An empty string is passed to
        // deactivate when no note is loaded.
        override fun onCleared() {
            (liveNote?.noteId ?: joinedLiveNoteId)?.let { liveNotes.release(it, postedLiveNote) }
            live.deactivate(
                _uiState.value.note?.noteId.orEmpty(),
                _uiState.value.draft
                    .hasUnsavedWork,
            )
        }

        private companion object
    }
