/*
 * Renders a composite preview image from marks, sticker images, an optional background and paper
 * colour, stores it in the media cache under a per-draft or per-note key, and signals each change
 * on a shared flow. Public methods turn any failure except cancellation into a storage failure.
 * For a posted note, the queued-revision check runs after rendering and decides whether the
 * preview is evicted again or pushed to the widget.
 */
package app.pritanix.data.repository

import app.pritanix.data.drawing.LocalStickerStore
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.dao.PendingRevisionDao
import app.pritanix.data.media.MediaCache
import app.pritanix.data.media.MediaTransfer
import app.pritanix.data.revision.RevisionRenderer
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.stickers
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.widget.WidgetChange
import app.pritanix.domain.widget.WidgetRefreshScheduler
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.writeBytes
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Renders and tracks the local composite preview for drafts and posted notes.
 *
 * A posted preview is kept and shown in the widget only while revisions for
 * that note are still queued; otherwise it is evicted again.
 */
@Singleton
class DraftPreviewRepositoryImpl @Inject constructor(
    private val renderer: RevisionRenderer,
    private val cache: MediaCache,
    private val stickers: LocalStickerStore,
    private val noteCache: NoteCacheDao,
    private val widgets: WidgetRefreshScheduler,
    private val pending: PendingRevisionDao,
) : DraftPreviewRepository {

    /**
     * Signals carry no data. tryEmit never suspends; if 16 signals are already waiting on slow
     * collectors, a new one is dropped.
     */
    private val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    override val updates: Flow<Unit> = changed.asSharedFlow()

    override suspend fun renderDraft(
        draftKey: String,
        aspectRatio: CanvasAspectRatio,
        marks: List<Mark>,
        backgroundPath: String?,
        paperArgb: Int?,
    ): AppResult<String> = render(draftPreviewKey(draftKey), aspectRatio, marks, backgroundPath, paperArgb)

    /**
     * Yields a null path when the cache returns no entry for the draft key.
     */
    override suspend fun draftPreview(draftKey: String): AppResult<String?> = attempt {
        cache.verifiedOffline(draftPreviewKey(draftKey))?.path
    }

    override suspend fun clearDraft(draftKey: String): AppResult<Unit> = attempt {
        cache.evict(draftPreviewKey(draftKey))
        changed.tryEmit(Unit)
    }

    override suspend fun renderPosted(
        noteId: String,
        aspectRatio: CanvasAspectRatio,
        marks: List<Mark>,
        backgroundPath: String?,
        paperArgb: Int?,
    ): AppResult<String> {
        val key = MediaCache.notePreviewKey(noteId)
        val result = render(key, aspectRatio, marks, backgroundPath, paperArgb)
        // A failed render is returned unchanged, without checking the queue or touching the
        // widget.
        if (result !is AppResult.Success || result.value == null) return result
        // Treat an unreadable queue as still queued so the preview is kept.
        val queued = runCatching { pending.observeForNote(noteId).first().isNotEmpty() }
            .getOrDefault(true)
        // With an empty queue, the fresh file is evicted and any eviction error is ignored, while
        // the success result is still returned.
        if (!queued) {
            runCatching { cache.evict(MediaCache.notePreviewKey(noteId)) }
            changed.tryEmit(Unit)
        } else {
            // A failed lookup or a missing note skips the widget update without affecting the
            // result.
            runCatching { noteCache.findNote(noteId) }.getOrNull()?.let {
                widgets.showLocal(
                    it.conversationId,
                    WidgetChange(noteId, it.currentSequence == 0, true),
                )
            }
        }
        return result
    }

    override suspend fun clearPosted(noteId: String): AppResult<Unit> = attempt {
        cache.evict(MediaCache.notePreviewKey(noteId))
        changed.tryEmit(Unit)
    }

    private suspend fun render(
        key: String,
        aspectRatio: CanvasAspectRatio,
        marks: List<Mark>,
        backgroundPath: String?,
        paperArgb: Int?,
    ): AppResult<String> = withContext(Dispatchers.Default) {
        try {
            // Only stickers with an image whose bytes load are passed on, keyed by stickerId. If a
            // stickerId repeats, the last one wins.
            val images = marks.stickers().filter { it.hasImage }
                .mapNotNull { sticker -> stickers.bytes(sticker.imageId)?.let { sticker.stickerId to it } }
                .toMap()
            val bytes = renderer.renderComposite(aspectRatio, backgroundPath, marks, images, paperArgb)
            // The file is written before its hash is recorded, so the recorded SHA-256 matches the
            // stored bytes. The signal is sent only after both steps succeed.
            cache.fileFor(key).writeBytes(bytes)
            cache.record(key, MediaTransfer.sha256Of(bytes.inputStream()))
            AppResult.Success(cache.fileFor(key).path.also { changed.tryEmit(Unit) })
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Throwable) {
            AppResult.Failure(DomainError.Storage)
        }
    }

    /**
     * Being inline lets the block call suspend functions of the calling method.
     */
    private inline fun <T> attempt(block: () -> T): AppResult<T> = try {
        AppResult.Success(block())
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Throwable) {
        AppResult.Failure(DomainError.Storage)
    }

    private companion object {
        /**
         * Every character other than an ASCII letter, digit or hyphen becomes an underscore, so "a
         * b/c" maps to "draft-a_b_c-composite". Keys such as "a b" and "a_b" map to the same
         * entry.
         */
        fun draftPreviewKey(draftKey: String): String =
            "draft-${draftKey.replace(Regex("[^A-Za-z0-9-]"), "_")}-composite"
    }
}
