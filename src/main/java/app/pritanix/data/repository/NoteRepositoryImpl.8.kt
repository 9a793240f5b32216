package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.media.MediaCache
import app.pritanix.data.media.MediaTransfer
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.AppendRevisionRequestDto
import app.pritanix.data.remote.dto.AuthorizeRevisionRequestDto
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.data.revision.RevisionRenderer
import app.pritanix.data.revision.deltaExceedsUploadLimit
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.marksOf
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.note.Revision
import app.pritanix.domain.photo.CanvasBackground
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class NoteRepositoryImpl(
    private val api: ControlPlaneApi,
    private val transfer: MediaTransfer,
    private val cache: MediaCache,
    internal val noteCache: NoteCacheDao,
    private val stickerStore: StickerRepository,
    private val renderer: RevisionRenderer,
    private val io: CoroutineDispatcher,
) : NoteRepository {

    /**
     * Builds and publishes one revision. The current note is reconstructed
     * first, so a stale base is refused before anything renders. Every part
     * uploads behind the service's upload authorization.
     *
     * The method returns success only after the server commit and the local
     * cache update both succeed.
     */
    override suspend fun publish(
        noteId: String,
        baseSequence: Int,
        strokes: List<Stroke>,
        stickers: List<Sticker>,
        liveSessionId: String,
        roomId: String,
        order: List<EditKind>,
    ): AppResult<Revision> = withContext(io) {
        val content = when (val fresh = reconstructForSync(noteId)) {
            is AppResult.Success -> fresh.value
            is AppResult.Failure -> return@withContext fresh
        }
        // A base that no longer matches the server's current sequence is refused with 409 before
        // any rendering, upload or commit.
        if (content.note.currentSequence != baseSequence) {
            return@withContext AppResult.Failure(DomainError.Service(409, "STALE_BASE"))
        }
        // Any thrown error becomes a Failure, except cancellation, which is rethrown.
        runCatching {
            // The new stickers' stored images ride with the revision; a missing
            // one fails the publish, while missing images of the note's existing
            // stickers are only left out of the rendering.
            val stickerImages = stickers.filter { it.hasImage }.map { sticker ->
                (stickerStore.bytes(sticker.imageId) as? AppResult.Success)?.value
                    ?: throw IOException("A sticker's image is missing.")
            }
            // Existing stickers' images come first, and the new stickers' images are added after,
            // so a new image replaces an existing entry with the same sticker id.
            val compositeImages = content.stickers
                .filter { it.hasImage }
                .mapNotNull { sticker ->
                    (stickerStore.bytes(sticker.imageId) as? AppResult.Success)?.value
                        ?.let { sticker.stickerId to it }
                }
                .toMap() + stickers.filter { it.hasImage }.zip(stickerImages) {
                    // The zip pairs by position, which works because stickerImages was built from
                    // the same filter over the same list.
                    sticker, bytes ->
                    sticker.stickerId to bytes
                }
            val aspectRatio = content.background.aspectRatio
            val delta = RevisionCodec.encode(aspectRatio, strokes, stickers, order)
            // The size check runs before rendering and authorization, so an oversized delta costs
            // no uploads.
            if (deltaExceedsUploadLimit(delta.size)) {
                return@withContext AppResult.Failure(
                    DomainError.Service(413, "DELTA_TOO_LARGE"),
                )
            }
            // The overlay draws only this revision's marks, while the composite draws the existing
            // marks and then the new ones.
            val overlay = renderer.renderOverlay(
                aspectRatio,
                marksOf(strokes, stickers, order),
                compositeImages,
            )
            val backgroundPath = content.backgroundPath
            val composite = renderer.renderComposite(
                aspectRatio,
                backgroundPath,
                marksOf(content.strokes, content.stickers, content.order) +
                    marksOf(strokes, stickers, order),
                compositeImages,
                (content.background as? CanvasBackground.Colour)?.argb,
            )
            // Seed the local preview with the composite before upload.
            keep(MediaCache.notePreviewKey(noteId), composite)

            val authorization = api.authorizeRevision(
                noteId,
                AuthorizeRevisionRequestDto(
                    delta = partRequest(delta),
                    overlay = partRequest(overlay),
                    composite = partRequest(composite),
                    stickers = stickerImages.map(::partRequest),
                ),
            )
            // These keys must match the part names the authorization returns. "sticker-N" follows
            // the order of the stickers list sent above. For example, two new sticker images give
            // five uploads: delta, overlay, composite, sticker-0 and sticker-1.
            buildMap {
                put("delta", delta)
                put("overlay", overlay)
                put("composite", composite)
                stickerImages.forEachIndexed { index, bytes ->
                    put("sticker-$index", bytes)
                }
            }.forEach { (part, bytes) ->
                val upload = authorization.uploads[part]
                    ?: throw IOException("The server authorized no $part upload.")
                val temporary = File.createTempFile("revision-$part", null)
                // The temporary file is deleted even when the write or the upload throws.
                try {
                    temporary.writeBytes(bytes)
                    transfer.upload(
                        upload.url,
                        upload.headers,
                        temporary,
                        upload.headers["content-type"] ?: "application/octet-stream",
                    )
                } finally {
                    temporary.delete()
                }
            }
            // The commit comes only after every part has uploaded. The hash covers the same delta
            // bytes that were uploaded.
            val serverRevision = api.appendRevision(
                noteId,
                AppendRevisionRequestDto(
                    uploadToken = authorization.uploadToken,
                    baseSequence = baseSequence,
                    deltaSha256 = MediaTransfer.sha256Of(delta.inputStream()),
                    liveSessionId = liveSessionId,
                    roomId = roomId,
                    authors = (strokes.map { it.authorUserId } + stickers.map { it.authorUserId })
                        .filter(String::isNotBlank)
                        .distinct(),
                ),
            )
            val revision = serverRevision.toDomain()
            // updatedAt takes the larger value, so the cached note's timestamp never moves
            // backwards.
            val cachedNote = content.note.copy(
                currentRevisionId = revision.revisionId,
                currentSequence = revision.sequence,
                updatedAt = maxOf(content.note.updatedAt, revision.createdAt),
                previewUrl = null,
            )
            // Mirror the committed revision locally.
            noteCache.storeNote(cachedNote)
            noteCache.storeRevisions(listOf(revision))
            keepLocally(revision.revisionId, "delta", delta)
            keepLocally(revision.revisionId, "overlay", overlay)
            keepLocally(
                revision.revisionId,
                "composite",
                composite,
            )
            stickerImages.forEachIndexed { index, image ->
                keepLocally(revision.revisionId, "sticker-$index", image)
            }
            // The preview seeded before upload is dropped once the revision is committed and
            // stored locally.
            cache.evict(MediaCache.notePreviewKey(noteId))
            revision
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { error ->
                if (error is CancellationException) throw error
                AppResult.Failure(error.toDomainError())
            },
        )
    }

}
