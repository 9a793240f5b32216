package app.pritanix.data.repository

import android.graphics.BitmapFactory
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.NoteContent
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.CanvasPhoto
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val media: MediaRepository,
    internal val noteCache: NoteCacheDao,
) : NoteRepository {

    // Rebuilds a note's content (background, strokes, stickers, order) from the local cache only.
    private suspend fun reconstructCached(noteId: String): AppResult<NoteContent> {
        val note = noteCache.findNote(noteId)?.toDomain() ?: return AppResult.Failure(DomainError.Offline)
        // runCatching would also catch coroutine cancellation, so the fold below rethrows
        // CancellationException instead of turning it into a failure result.
        return runCatching {
            // If the background is not cached, this throws and the whole note fails rather than
            // showing without it.
            val backgroundPath = note.backgroundMediaId?.let { mediaId ->
                (media.cachedCopy(mediaId) as? AppResult.Success)?.value
                    ?: throw java.io.IOException("The note background is unavailable.")
            }
            val background = when (val backgroundMediaId = note.backgroundMediaId) {
                null -> note.backgroundColor?.let(CanvasBackground::Colour) ?: CanvasBackground.Blank
                else -> {
                    // With inJustDecodeBounds only the image header is read and no bitmap is
                    // allocated. Non-positive dimensions mean the cached file could not be read as
                    // an image.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(backgroundPath, bounds)
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        throw java.io.IOException("The cached background is corrupt.")
                    }
                    CanvasBackground.Photo(CanvasPhoto(backgroundMediaId, bounds.outWidth, bounds.outHeight))
                }
            }
            val revisions = noteCache.revisions(noteId).map { it.toDomain() }
            // This return leaves reconstructCached directly with Storage, bypassing the fold.
            if (!historyIsComplete(note, revisions)) {
                return AppResult.Failure(DomainError.Storage)
            }
            val strokes = mutableListOf<Stroke>()
            val stickers = mutableListOf<Sticker>()
            val order = mutableListOf<String>()
            // Revisions are applied in ascending revisionId order. allowNetwork = false keeps
            // rebuilding cache-only, so any missing payload fails the whole note.
            revisions.sortedBy { it.revisionId }.forEach { revision ->
                val decoded = RevisionCodec.decode(deltaBytes(noteId, revision.revisionId, allowNetwork = false))
                    ?: throw java.io.IOException("Revision payload is corrupt or unsupported.")
                strokes += decoded.strokes
                stickers += localise(noteId, revision.revisionId, decoded.stickers, allowNetwork = false)
                order += decoded.order
            }
            NoteContent(note, background, strokes, stickers, backgroundPath, order)
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { if (it is CancellationException) throw it else AppResult.Failure(it.toDomainError()) }
        )
    }
}
