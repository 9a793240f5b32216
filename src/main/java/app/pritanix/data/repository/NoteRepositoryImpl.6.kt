package app.pritanix.data.repository

import android.graphics.BitmapFactory
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.NoteContent
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.CanvasPhoto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val media: MediaRepository,
    internal val noteCache: NoteCacheDao,
    private val io: CoroutineDispatcher,
) : NoteRepository {

    // Rebuilds a note's content from the server; when offline and allowed, falls back to the local cache.
    private suspend fun reconstructInternal(noteId: String, allowOfflineFallback: Boolean): AppResult<NoteContent> = withContext(io) {
        try {
            val noteDto = api.note(noteId)
            val revisionsDto = api.revisions(noteId).revisions
            val note = noteDto.toDomain().also {
                if (it.live == null) noteCache.storeNote(it)
            }
            val revisions = revisionsDto.map { it.toDomain() }
            // Checked before replaceRevisions so an incomplete history never overwrites the cached
            // revisions.
            if (!historyIsComplete(note, revisions)) return@withContext AppResult.Failure(DomainError.Service(409, "SNAPSHOT_MOVED"))
            noteCache.replaceRevisions(noteId, revisions)
            val background = note.backgroundMediaId?.let {
                when (val local = media.localCopy(it)) {
                    is AppResult.Failure -> return@withContext local
                    is AppResult.Success -> local.value
                }
            }
            val backgroundState = when {
                note.backgroundMediaId != null && background != null -> {
                    // inJustDecodeBounds reads only the image dimensions, without allocating
                    // pixels.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(background, options)
                    // Non-positive dimensions mean the file could not be decoded as an image.
                    if (options.outWidth <= 0 || options.outHeight <= 0) return@withContext AppResult.Failure(DomainError.Malformed)
                    CanvasBackground.Photo(
                        CanvasPhoto(note.backgroundMediaId, options.outWidth, options.outHeight),
                    )
                }
                // A background id whose local copy gave no path fails rather than falling back to
                // a colour.
                note.backgroundMediaId != null -> return@withContext AppResult.Failure(DomainError.Storage)
                note.backgroundColor != null -> CanvasBackground.Colour(note.backgroundColor)
                else -> CanvasBackground.Blank
            }
            val strokes = mutableListOf<app.pritanix.domain.drawing.Stroke>()
            val stickers = mutableListOf<app.pritanix.domain.drawing.Sticker>()
            val order = mutableListOf<app.pritanix.domain.drawing.ElementRef>()
            // Applied oldest first, so later revisions append after earlier ones in order.
            revisions.sortedBy { it.createdAt }.forEach { revision ->
                val bytes = deltaBytes(noteId, revision.revisionId)
                // One undecodable revision fails the whole note.
                val decoded = RevisionCodec.decode(bytes) ?: return@withContext AppResult.Failure(DomainError.Malformed)
                strokes += decoded.strokes
                stickers += localise(noteId, revision.revisionId, decoded.stickers, allowNetwork = true)
                order += decoded.order
            }
            AppResult.Success(
                NoteContent(note, backgroundState, strokes, stickers, background, order),
            )
        } catch (error: CancellationException) {
            // Rethrown before the Throwable catch below so coroutine cancellation propagates
            // instead of becoming a failure or a cache fallback.
            throw error
        } catch (error: Throwable) {
            // Only an Offline error, and only when the fallback is allowed, falls back to the
            // cache; every other error is returned as a failure.
            if (!allowOfflineFallback || error.toDomainError() != DomainError.Offline) {
                return@withContext AppResult.Failure(error.toDomainError())
            }
            reconstructCached(noteId)
        }
    }

}
