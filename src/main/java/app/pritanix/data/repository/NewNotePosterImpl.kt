/*
 * Posts a drawing draft as a new note in the background and publishes each draft's progress as a
 * map keyed by draft key. post marks the key Posting and launches attempt on the held scope.
 * attempt saves and previews the draft, uploads a photo background if there is one, creates the
 * note and queues its strokes in the outbox. It returns the first failure kind or null. On success
 * the key is removed; on failure a Failed entry stays until dismiss or a new post replaces it.
 */
package app.pritanix.data.repository

import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.NewNoteFailure
import app.pritanix.domain.note.NewNotePost
import app.pritanix.domain.note.NewNotePoster
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.PhotoRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Posting runs on its own scope so it keeps going after the editor that
 * triggered it is popped.
 */
@Singleton
class NewNotePosterImpl(
    private val notes: NoteRepository,
    private val outbox: OutboxRepository,
    private val drafts: DrawingDraftRepository,
    private val previews: DraftPreviewRepository,
    private val photos: PhotoRepository,
    private val media: MediaRepository,
    private val scope: CoroutineScope,
) : NewNotePoster {
    /**
     * The injected path builds a SupervisorJob scope on the IO dispatcher, so one failing post
     * does not cancel the others; the primary constructor accepts any scope instead.
     */
    @Inject
    constructor(
        notes: NoteRepository,
        outbox: OutboxRepository,
        drafts: DrawingDraftRepository,
        previews: DraftPreviewRepository,
        photos: PhotoRepository,
        media: MediaRepository,
    ) : this(
        notes, outbox, drafts, previews, photos, media,
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
    )

    /**
     * A key is present only while posting or after a failure, so an absent key means idle or
     * already posted.
     */
    private val _attempts = MutableStateFlow<Map<String, NewNotePost>>(emptyMap())
    override val attempts: StateFlow<Map<String, NewNotePost>> = _attempts.asStateFlow()

    override fun post(draftKey: String, conversationId: String, draft: DrawingDraft, backgroundPath: String?) {
        // Only Posting blocks here; a Failed entry lets a retry overwrite it with Posting.
        if (_attempts.value[draftKey] == NewNotePost.Posting) return
        _attempts.update { it + (draftKey to NewNotePost.Posting) }
        scope.launch {
            val failure = attempt(draftKey, conversationId, draft, backgroundPath)
            _attempts.update {
                // attempt returns null only after every step succeeded.
                if (failure == null) it - draftKey else it + (draftKey to NewNotePost.Failed(failure))
            }
        }
    }

    override fun dismiss(draftKey: String) {
        // A running attempt is left alone: nulling its Posting entry would free
        // the gate and let a parallel attempt commit a second note.
        _attempts.update { if (it[draftKey] is NewNotePost.Failed) it - draftKey else it }
    }

    private suspend fun attempt(
        draftKey: String,
        conversationId: String,
        draft: DrawingDraft,
        backgroundPath: String?,
    ): NewNoteFailure? {
        // Only a Colour background yields an ARGB value; any other background passes null to the
        // preview and to note creation.
        val backgroundColour = (draft.background as? CanvasBackground.Colour)?.argb
        // The draft and its preview are stored before any upload or create, so after any failure
        // they remain under draftKey for a retry.
        drafts.save(draftKey, draft)
        previews.renderDraft(draftKey, draft.aspectRatio, draft.visibleMarks, backgroundPath, backgroundColour)

        var mediaId: String? = null
        val background = draft.background
        if (background is CanvasBackground.Photo) {
            // A missing local path and a failed upload both end with PHOTO before a note exists,
            // so nothing needs rolling back.
            val path = (photos.path(background.photo.photoId) as? AppResult.Success)?.value
                ?: return NewNoteFailure.PHOTO
            mediaId = when (
                val uploaded = media.upload(
                    path,
                    "image/jpeg",
                    background.photo.widthPx,
                    background.photo.heightPx,
                )
            ) {
                is AppResult.Success -> uploaded.value.mediaId
                is AppResult.Failure -> return NewNoteFailure.PHOTO
            }
        }

        // mediaId is still null unless a photo background was uploaded.
        val created = notes.create(conversationId, mediaId, backgroundColour)
        val note = when (created) {
            is AppResult.Success -> created.value
            is AppResult.Failure -> return NewNoteFailure.CREATE
        }

        val queued = outbox.enqueue(
            note.noteId,
            note.currentSequence,
            draft.pending,
            draft.pendingStickers,
            draft.liveSessionId,
            draft.roomId,
            draft.pendingOrder,
        )
        // Deleting the note here leaves the saved draft in place, so QUEUE can be retried like the
        // earlier failures.
        if (queued is AppResult.Failure) {
            // Roll back the bare note.
            notes.delete(note.noteId)
            return NewNoteFailure.QUEUE
        }

        // Re-render the preview under the real id and discard the working
        // draft; from here the outbox owns the strokes.
        previews.renderPosted(note.noteId, draft.aspectRatio, draft.visibleMarks, backgroundPath, backgroundColour)
        // The draft is cleared only after the posted preview is rendered, so the draft's own
        // preview exists until then.
        drafts.clear(draftKey)
        previews.clearDraft(draftKey)
        return null
    }
}
