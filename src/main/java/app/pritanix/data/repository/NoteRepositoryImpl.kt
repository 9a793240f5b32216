/*
 * Implements the note repository by combining the remote control-plane API, the local note cache
 * DAO, the media cache and the sticker store. Reads try the server first and fall back to cached
 * rows only when the error maps to Offline; live notes go to the in-memory live-note store and are
 * never persisted. Note content is rebuilt by replaying revision deltas decoded by RevisionCodec,
 * with each revision part read through partFile, which checks the media cache before downloading
 * under a per-key mutex. Publishing rebuilds the note from the server, checks the base sequence,
 * renders and uploads the parts, appends the revision and then mirrors it locally. Public
 * operations run on the injected io dispatcher, and most rethrow cancellation and turn other
 * throwables into a DomainError result.
 */
package app.pritanix.data.repository

import android.graphics.BitmapFactory
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.entity.CachedNoteEntity
import app.pritanix.data.local.entity.CachedRevisionEntity
import app.pritanix.data.local.entity.HiddenNoteEntity
import app.pritanix.data.media.MediaCache
import app.pritanix.data.media.MediaTransfer
import app.pritanix.data.note.LiveNotesStore
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.AppendRevisionRequestDto
import app.pritanix.data.remote.dto.AuthorizeRevisionRequestDto
import app.pritanix.data.remote.dto.CreateNoteRequestDto
import app.pritanix.data.remote.dto.NoteDto
import app.pritanix.data.remote.dto.RevisionDto
import app.pritanix.data.remote.dto.RevisionPartRequestDto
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
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.LiveNote
import app.pritanix.domain.note.LiveNoteState
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteContent
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.note.Revision
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.CanvasPhoto
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.uuid.ExperimentalUuidApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Online-first catalogue of notes. */
@OptIn(ExperimentalUuidApi::class)
@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val media: MediaRepository,
    private val transfer: MediaTransfer,
    private val cache: MediaCache,
    internal val noteCache: NoteCacheDao,
    private val stickerStore: StickerRepository,
    private val renderer: RevisionRenderer,
    private val io: CoroutineDispatcher,
    private val liveNotes: LiveNotesStore = LiveNotesStore(),
) : NoteRepository {

    /** Per-part mutexes guard concurrent downloads. */
    private val partDownloads = ConcurrentHashMap<String, Mutex>()

    /**
     * Cache-only list read. An empty cached list is reported as an Offline failure rather than an
     * empty success, so callers can tell an uncached conversation from a real list. DAO exceptions
     * become mapped failures.
     */
    override suspend fun cachedNotes(conversationId: String): AppResult<List<Note>> =
        withContext(io) {
            runCatching {
                noteCache.notes(conversationId).map(CachedNoteEntity::toDomain)
            }.fold(
                onSuccess = { cached ->
                    if (cached.isEmpty()) AppResult.Failure(DomainError.Offline) else AppResult.Success(cached)
                },
                onFailure = { failure -> AppResult.Failure(failure.toDomainError()) },
            )
        }

    /**
     * Returns only published notes. Live ones are split off to the live-note store, so a caller
     * never sees a live note in this list.
     */
    override suspend fun notes(conversationId: String): AppResult<List<Note>> = withContext(io) {
        try {
            val remote = api.notes(conversationId).notes.map(NoteDto::toDomain)
            // Refresh the live-note store, then persist only the non-live notes.
            val (live, publishedNotes) = remote.partition { it.live != null }
            // Replaces the conversation's whole live set, including with an empty list when
            // nothing is live. The `!!` holds because the partition above keeps only notes whose
            // `live` is non-null in `live`.
            liveNotes.replace(
                conversationId,
                live.map { LiveNote(it.noteId, conversationId, it.live!!.startedByUserId, it.live!!.startedAt) },
            )
            // The cache receives the same published subset that is returned, so a later offline
            // fallback serves exactly what the last online call returned.
            noteCache.replaceNotesIn(conversationId, publishedNotes.map { it.toEntity() })
            AppResult.Success(publishedNotes)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            val mapped = failure.toDomainError()
            // Only Offline falls back to the cache. Unlike cachedNotes, the fallback is a success
            // even when the cached list is empty.
            if (mapped != DomainError.Offline) return@withContext AppResult.Failure(mapped)
            // Offline: serve the last-known list.
            AppResult.Success(noteCache.notes(conversationId).map(CachedNoteEntity::toDomain))
        }
    }

    // Note create, remember, fetch and delete operations, which run on the IO dispatcher
    // and read or write the local note cache and the remote API.
    override suspend fun create(
        conversationId: String,
        backgroundMediaId: String?,
        backgroundColor: Int?,
    ): AppResult<Note> = withContext(io) {
        try {
            // The created note is written to the cache before success is returned. If that write
            // throws, the call reports a failure even though the server already holds the note.
            api.createNote(conversationId, CreateNoteRequestDto(backgroundMediaId, backgroundColor))
                .toDomain()
                .also { noteCache.storeNote(it) }
                .let { AppResult.Success(it) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            AppResult.Failure(cause.toDomainError())
        }
    }

    /**
     * Best effort and local only: any storeNote failure is swallowed, and the caller always gets
     * Unit.
     */
    override suspend fun remember(note: Note) = withContext(io) {
        runCatching { noteCache.storeNote(note.copy()) }
        Unit
    }

    /**
     * Live notes are returned to the caller but not cached, as in notes(), so the cache holds
     * published notes only.
     */
    override suspend fun note(noteId: String): AppResult<Note> = withContext(io) {
        try {
            api.note(noteId).toDomain()
                .also { note -> if (note.live == null) noteCache.storeNote(note) }
                .let { AppResult.Success(it) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            val error = cause.toDomainError()
            // Non-Offline errors fail at once. When offline, a cached copy is served if one
            // exists; otherwise the result is an Offline failure.
            if (error != DomainError.Offline) return@withContext AppResult.Failure(error)
            // Offline: fall back to the cached copy, if there is one.
            noteCache.findNote(noteId)?.toDomain()?.let { AppResult.Success(it) }
                ?: AppResult.Failure(DomainError.Offline)
        }
    }

    /**
     * The local cache is cleared only after the server delete succeeds. Passing hide=false also
     * removes any earlier hidden marker for this id.
     */
    override suspend fun delete(noteId: String): AppResult<Unit> = withContext(io) {
        try {
            api.deleteNote(noteId)
            clearCachedNote(noteId, false)
            AppResult.Success(Unit)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            AppResult.Failure(cause.toDomainError())
        }
    }

    /**
     * After the server removes the revision, storeFresh re-reads the note and its history so the
     * cache matches. If that refresh throws, the call reports failure although the server removal
     * already happened.
     */
    override suspend fun removeLatestRevision(noteId: String, revisionId: String): AppResult<Unit> =
        withContext(io) {
            try {
                api.removeRevision(noteId, revisionId)
                storeFresh(noteId)
                AppResult.Success(Unit)
            } catch (c: kotlinx.coroutines.CancellationException) {
                throw c
            } catch (e: Throwable) {
                AppResult.Failure(e.toDomainError())
            }
        }

    override suspend fun forgetRevision(revisionId: String) {
        // Local-only cleanup; a failure is ignored.
        withContext(io) { runCatching { noteCache.deleteRevision(revisionId) } }
    }

    /**
     * Makes two API calls, the note and then its revisions. Because replaceRevisions skips an
     * empty list, a server answer with no revisions leaves the old cached rows in place.
     */
    private suspend fun storeFresh(noteId: String) {
        val note = api.note(noteId).toDomain()
        // The note itself is stored only when it has no live state.
        if (note.live == null) noteCache.storeNote(note)
        noteCache.replaceRevisions(noteId, api.revisions(noteId).revisions.map { it.toDomain() })
    }

    /**
     * Differs from delete only in the API call and in hide=true, which records a HiddenNoteEntity
     * that outlives the cleared note rows.
     */
    override suspend fun deleteForMe(noteId: String): AppResult<Unit> = withContext(io) {
        try {
            api.deleteNoteForMe(noteId)
            clearCachedNote(noteId, hide = true)
            AppResult.Success(Unit)
        } catch (c: kotlinx.coroutines.CancellationException) {
            throw c
        } catch (e: Throwable) {
            AppResult.Failure(e.toDomainError())
        }
    }

    /**
     * Purely local: the server is not contacted. Rows and cached media are dropped, and any hidden
     * marker is removed.
     */
    override suspend fun forget(noteId: String): AppResult<Unit> = withContext(io) {
        try {
            clearCachedNote(noteId, hide = false)
            AppResult.Success(Unit)
        } catch (c: kotlinx.coroutines.CancellationException) {
            throw c
        } catch (e: Throwable) {
            AppResult.Failure(e.toDomainError())
        }
    }

    // Drops the cached note, its revisions and their media, then records whether it is hidden.
    private suspend fun clearCachedNote(noteId: String, hide: Boolean) {
        // The note row is read before it is deleted because its backgroundMediaId is needed to
        // evict the background media. A note that is not cached skips that eviction.
        val cached = noteCache.findNote(noteId)
        cached?.backgroundMediaId?.let { cache.evict(it) }
        // Revisions are listed before deleteRevisions runs because their ids form the cache keys.
        // Only the delta, overlay and composite keys are evicted in this loop.
        noteCache.revisions(noteId).forEach { revision ->
            listOf("delta", "overlay", "composite").forEach { part ->
                cache.evict(MediaCache.revisionKey(revision.revisionId, part))
            }
        }
        noteCache.deleteRevisions(noteId)
        noteCache.deleteNote(noteId)
        // The hidden marker is written or removed last, after the note and revision rows are gone.
        if (hide) {
            noteCache.hideNote(HiddenNoteEntity(noteId))
        } else {
            noteCache.unhideNote(noteId)
        }
    }

    /**
     * Server history replaces the cached one, but an empty result leaves the cache untouched. When
     * offline, the cached rows are returned as a success, possibly as an empty list.
     */
    override suspend fun history(noteId: String): AppResult<List<Revision>> = withContext(io) {
        try {
            val response = api.revisions(noteId)
            val revisions = response.revisions.map { it.toDomain() }
            noteCache.replaceRevisions(noteId, revisions)
            AppResult.Success(revisions)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (error.toDomainError() != DomainError.Offline) {
                AppResult.Failure(error.toDomainError())
            } else {
                // Offline: serve the last-synced revisions rather than failing.
                AppResult.Success(noteCache.revisions(noteId).map { it.toDomain() })
            }
        }
    }

    /**
     * Delegates to the id-based overload; only note.noteId is used.
     */
    override suspend fun history(note: Note): AppResult<List<Revision>> = withContext(io) {
        history(note.noteId)
    }

    /**
     * Returns the path of the preview that publish writes under the note preview key before
     * uploading. publish evicts it only after a committed revision, so a non-null path comes from
     * a publish that is in flight or did not complete. Null means verifiedOffline found no file.
     */
    override suspend fun pendingComposite(noteId: String): AppResult<String?> = withContext(io) {
        try {
            val file = cache.verifiedOffline(MediaCache.notePreviewKey(noteId))
            AppResult.Success(file?.path)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            AppResult.Failure(error.toDomainError())
        }
    }

    /**
     * Unlike cachedNotes, a missing note is a success carrying null, not an Offline failure.
     */
    override suspend fun cachedNote(noteId: String): AppResult<Note?> = withContext(io) {
        try {
            AppResult.Success(noteCache.findNote(noteId)?.toDomain())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            AppResult.Failure(error.toDomainError())
        }
    }

    override suspend fun cachedComposite(noteId: String, revisionId: String): AppResult<String?> =
        withContext(io) {
            // Cache-only: never downloads. Null when no verified composite part is held for this
            // revision.
            runCatching { cache.verifiedOffline(MediaCache.revisionKey(revisionId, "composite"))?.path }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    AppResult.Failure(it.toDomainError())
                },
            )
        }

    override suspend fun cachedOverlay(noteId: String, revisionId: String): AppResult<String?> =
        withContext(io) {
            // Same cache-only lookup as cachedComposite, for the overlay part.
            runCatching { cache.verifiedOffline(MediaCache.revisionKey(revisionId, "overlay"))?.path }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    AppResult.Failure(it.toDomainError())
                },
            )
        }

    // Any failure other than cancellation yields an empty list of contributors.
    override suspend fun contributors(noteId: String, revisionId: String, allowNetwork: Boolean): AppResult<List<String>> =
        withContext(io) {
            runCatching {
                // With allowNetwork false, deltaBytes reads only the cache and throws when the
                // delta is absent; the fold below turns that into an empty list.
                val bytes = deltaBytes(noteId, revisionId, allowNetwork)
                // An undecodable delta also yields an empty list. Otherwise authors keep
                // first-seen order, strokes before stickers: strokes by "a" and "b" plus stickers
                // by "a" and "" give ["a", "b"].
                val d = RevisionCodec.decode(bytes) ?: return@runCatching emptyList<String>()
                (d.strokes.map { it.authorUserId } + d.stickers.map { it.authorUserId })
                    .filter { it.isNotBlank() }
                    .distinct()
            }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    AppResult.Success(emptyList<String>())
                },
            )
        }

    /**
     * An empty cached history is reported as Offline, so callers can tell it apart from a real
     * history.
     */
    override suspend fun cachedHistory(noteId: String): AppResult<List<Revision>> =
        withContext(io) {
            runCatching { noteCache.revisions(noteId).map { it.toDomain() } }.fold(
                onSuccess = { revs ->
                    if (revs.isEmpty()) AppResult.Failure(DomainError.Offline) else AppResult.Success(revs)
                },
                onFailure = { AppResult.Failure(it.toDomainError()) },
            )
        }

    /**
     * Online rebuild that falls back to the cache when offline; used for display.
     */
    override suspend fun reconstruct(noteId: String): AppResult<NoteContent> = reconstructInternal(noteId, allowOfflineFallback = true)

    /**
     * reconstructCached does not switch dispatchers itself, so this wrapper moves it onto io.
     */
    override suspend fun cachedReconstruct(noteId: String): AppResult<NoteContent> = withContext(io) {
        reconstructCached(noteId)
    }

    /**
     * No offline fallback, so publish validates against server state only and never builds on a
     * cached snapshot.
     */
    override suspend fun reconstructForSync(noteId: String): AppResult<NoteContent> =
        reconstructInternal(noteId, allowOfflineFallback = false)

    // Rebuilds a note's content from the server; when offline and allowed, falls back to the local cache.
    private suspend fun reconstructInternal(noteId: String, allowOfflineFallback: Boolean): AppResult<NoteContent> = withContext(io) {
        try {
            // The note and its revisions come from two separate requests, so they can disagree if
            // another revision lands in between.
            val noteDto = api.note(noteId)
            val revisionsDto = api.revisions(noteId).revisions
            val note = noteDto.toDomain().also {
                if (it.live == null) noteCache.storeNote(it)
            }
            val revisions = revisionsDto.map { it.toDomain() }
            // If the fetched list does not form a complete chain for the note, for example because
            // a revision was appended between the two requests, this fails with 409 SNAPSHOT_MOVED
            // before the cache is touched. An inconsistent list therefore never prunes cached
            // revisions.
            if (!historyIsComplete(note, revisions)) return@withContext AppResult.Failure(DomainError.Service(409, "SNAPSHOT_MOVED"))
            noteCache.replaceRevisions(noteId, revisions)
            val background = note.backgroundMediaId?.let {
                // localCopy's own failure is returned unchanged; a success may still carry a null
                // path, which is handled below.
                when (val local = media.localCopy(it)) {
                    is AppResult.Failure -> return@withContext local
                    is AppResult.Success -> local.value
                }
            }
            val backgroundState = when {
                note.backgroundMediaId != null && background != null -> {
                    // inJustDecodeBounds makes decodeFile read only the image header and fill
                    // outWidth and outHeight without allocating pixels.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(background, options)
                    // Non-positive dimensions mean the file is not a decodable image, so the
                    // rebuild fails as Malformed.
                    if (options.outWidth <= 0 || options.outHeight <= 0) return@withContext AppResult.Failure(DomainError.Malformed)
                    CanvasBackground.Photo(
                        CanvasPhoto(note.backgroundMediaId, options.outWidth, options.outHeight),
                    )
                }
                // A background id whose local copy came back null fails as Storage rather than
                // silently falling back to a colour.
                note.backgroundMediaId != null -> return@withContext AppResult.Failure(DomainError.Storage)
                note.backgroundColor != null -> CanvasBackground.Colour(note.backgroundColor)
                else -> CanvasBackground.Blank
            }
            val strokes = mutableListOf<app.pritanix.domain.drawing.Stroke>()
            val stickers = mutableListOf<app.pritanix.domain.drawing.Sticker>()
            val order = mutableListOf<EditKind>()
            // Deltas are replayed in createdAt order, each appending its strokes, stickers and
            // edit order. One undecodable delta fails the whole rebuild as Malformed.
            revisions.sortedBy { it.createdAt }.forEach { revision ->
                val bytes = deltaBytes(noteId, revision.revisionId)
                val decoded = RevisionCodec.decode(bytes) ?: return@withContext AppResult.Failure(DomainError.Malformed)
                strokes += decoded.strokes
                // Sticker images are copied into the sticker store under revision-qualified ids,
                // downloading when needed.
                stickers += localise(noteId, revision.revisionId, decoded.stickers, allowNetwork = true)
                order += decoded.order
            }
            AppResult.Success(
                NoteContent(note, backgroundState, strokes, stickers, background, order),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Errors thrown anywhere above, including part downloads inside the loop, reach this
            // check. Only an Offline error with the fallback enabled goes to the cache; everything
            // else is returned as a failure.
            if (!allowOfflineFallback || error.toDomainError() != DomainError.Offline) {
                return@withContext AppResult.Failure(error.toDomainError())
            }
            reconstructCached(noteId)
        }
    }

    override suspend fun composite(noteId: String, revisionId: String): AppResult<String> =
        withContext(io) {
            // Downloads the part when it is not cached, without hash verification because verify
            // keeps its default.
            runCatching { partFile(noteId, revisionId, "composite").path }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    // Cancellation is passed on so the coroutine stops.
                    if (it is CancellationException) throw it
                    AppResult.Failure(it.toDomainError())
                },
            )
        }

    override suspend fun overlay(noteId: String, revisionId: String): AppResult<String> =
        withContext(io) {
            // Same as composite, for the overlay part.
            runCatching { partFile(noteId, revisionId, "overlay").path }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    // Cancellation is passed on so the coroutine stops.
                    if (it is CancellationException) throw it
                    AppResult.Failure(it.toDomainError())
                },
            )
        }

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
        liveSessionId: String?,
        roomId: String?,
        order: List<EditKind>,
    ): AppResult<Revision> = withContext(io) {
        // Any failure of the server rebuild, including Offline and SNAPSHOT_MOVED, is returned
        // unchanged, so nothing renders or uploads without a consistent server snapshot.
        val content = when (val fresh = reconstructForSync(noteId)) {
            is AppResult.Success -> fresh.value
            is AppResult.Failure -> return@withContext fresh
        }
        // For example, an editor that started from sequence 4 while the server is at 5 is refused
        // as 409 STALE_BASE.
        if (content.note.currentSequence != baseSequence) {
            return@withContext AppResult.Failure(DomainError.Service(409, "STALE_BASE"))
        }
        // From here on, thrown IOExceptions become mapped failures through the fold. The early
        // returns to withContext leave runCatching directly with their own result.
        runCatching {
            // The new stickers' stored images ride with the revision; a missing
            // one fails the publish, while missing images of the note's existing
            // stickers are only left out of the rendering.
            val stickerImages = stickers.filter { it.hasImage }.map { sticker ->
                (stickerStore.bytes(sticker.imageId) as? AppResult.Success)?.value
                    ?: throw IOException("A sticker's image is missing.")
            }
            // Images of stickers already on the note are best effort, while new stickers' bytes
            // come from stickerImages. zip pairs them in the same filtered order. On a duplicate
            // stickerId, the new sticker's bytes win because map `+` keeps the right-hand value.
            val compositeImages = content.stickers
                .filter { it.hasImage }
                .mapNotNull { sticker ->
                    (stickerStore.bytes(sticker.imageId) as? AppResult.Success)?.value
                        ?.let { sticker.stickerId to it }
                }
                .toMap() + stickers.filter { it.hasImage }.zip(stickerImages) {
                    sticker, bytes ->
                    sticker.stickerId to bytes
                }
            // All three renders and the delta share the background's aspect ratio, so marks line
            // up.
            val aspectRatio = content.background.aspectRatio
            // The delta encodes only the new marks, not the whole note.
            val delta = RevisionCodec.encode(aspectRatio, strokes, stickers, order)
            // Checked before any rendering or network work, so an oversized delta fails early with
            // 413 DELTA_TOO_LARGE.
            if (deltaExceedsUploadLimit(delta.size)) {
                return@withContext AppResult.Failure(
                    DomainError.Service(413, "DELTA_TOO_LARGE"),
                )
            }
            // The overlay draws only this revision's marks.
            val overlay = renderer.renderOverlay(
                aspectRatio,
                marksOf(strokes, stickers, order),
                compositeImages,
            )
            val backgroundPath = content.backgroundPath
            // The composite draws the existing marks followed by the new ones over the background
            // file. The argb is passed only for colour backgrounds and is null otherwise.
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

            // Each part is described by its byte size and SHA-256. The order of the sticker list
            // fixes each sticker's index in the part names below.
            val authorization = api.authorizeRevision(
                noteId,
                AuthorizeRevisionRequestDto(
                    delta = partRequest(delta),
                    overlay = partRequest(overlay),
                    composite = partRequest(composite),
                    stickers = stickerImages.map(::partRequest),
                ),
            )
            // The part names must match the keys in authorization.uploads; for example, two
            // sticker images produce "sticker-0" and "sticker-1".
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
                // transfer.upload takes a File, so each part is staged in a temporary file that is
                // deleted in finally whether the upload succeeds or throws.
                val temporary = File.createTempFile("revision-$part", null)
                try {
                    temporary.writeBytes(bytes)
                    // The content type is read only from the exact lowercase "content-type" header
                    // key, falling back to application/octet-stream.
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
            // The commit references the upload token and the caller's baseSequence. contentHash is
            // the SHA-256 of the delta bytes, the same value sent in the delta's part request.
            // Contributors are derived in the same way as in contributors().
            val serverRevision = api.appendRevision(
                noteId,
                AppendRevisionRequestDto(
                    uploadToken = authorization.uploadToken,
                    baseSequence = baseSequence,
                    contentHash = MediaTransfer.sha256Of(delta.inputStream()),
                    liveSessionId = liveSessionId,
                    roomId = roomId,
                    contributorUserIds = (strokes.map { it.authorUserId } + stickers.map { it.authorUserId })
                        .filter(String::isNotBlank)
                        .distinct(),
                ),
            )
            // Nothing was written to the note cache before this point, so any earlier failure
            // leaves the cached note and history as they were.
            val revision = serverRevision.toDomain()
            // maxOf keeps updatedAt from moving backwards: with a note updatedAt of 200 and a
            // revision createdAt of 150, it stays 200.
            val cachedNote = content.note.copy(
                currentRevisionId = revision.revisionId,
                currentSequence = revision.sequence,
                updatedAt = maxOf(content.note.updatedAt, revision.createdAt),
            )
            // Mirror the committed revision locally.
            noteCache.storeNote(cachedNote)
            // storeRevisions is used rather than replaceRevisions, so the cached history is
            // extended, not pruned.
            noteCache.storeRevisions(listOf(revision))
            // The uploaded parts are kept under the new revision's keys, so later partFile calls
            // can find them in the cache without downloading.
            keepLocally(revision.revisionId, "delta", delta)
            keepLocally(revision.revisionId, "overlay", overlay)
            keepLocally(
                revision.revisionId,
                "composite",
                composite,
            )
            // Sticker parts are kept under the same indexed names used for upload.
            stickerImages.forEachIndexed { index, image ->
                keepLocally(revision.revisionId, "sticker-$index", image)
            }
            // The preview seeded before upload is evicted only once the revision is committed and
            // mirrored.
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

    /**
     * Deltas are always fetched with verify set, so a download is checked against the response's
     * contentHash.
     */
    private suspend fun deltaBytes(
        noteId: String,
        revisionId: String,
        allowNetwork: Boolean = true,
    ): ByteArray = partFile(noteId, revisionId, "delta", verify = true, allowNetwork = allowNetwork).readBytes()

    /**
     * Keys the payload by revision and part, matching what partFile and clearCachedNote look up.
     */
    private fun keepLocally(revisionId: String, part: String, payload: ByteArray) {
        keep(MediaCache.revisionKey(revisionId, part), payload)
    }

    /** Best-effort: failures while writing or recording are ignored. */
    private fun keep(key: String, payload: ByteArray) {
        // The hash is recorded after the file is written. If the write succeeds and the record
        // fails, the file stays without a record.
        runCatching {
            cache.fileFor(key).writeBytes(payload)
            cache.record(key, MediaTransfer.sha256Of(payload.inputStream()))
        }
    }

    /**
     * Size as a Long plus the SHA-256 from MediaTransfer.sha256Of; publish also uses this for each
     * sticker image.
     */
    private fun partRequest(bytes: ByteArray) =
        RevisionPartRequestDto(bytes.size.toLong(), MediaTransfer.sha256Of(bytes.inputStream()))

    // Fetches a note, its revision deltas, their stickers and its background media so they are available locally.
    override suspend fun prefetch(noteId: String): AppResult<Unit> = withContext(io) {
        // Any exception from the cache, API or media becomes an AppResult.Failure instead of
        // escaping, except a cancellation; a background that can't be fetched fails it too.
        runCatching<Unit> {
            // A cached note is preferred; the server is asked only when the note is not in the
            // cache.
            val cachedNote = noteCache.findNote(noteId)?.toDomain()
            val note = cachedNote ?: api.note(noteId).toDomain()
            // Cached revisions are used only when they form a complete chain for the note;
            // otherwise the server list is used, and it is not written to the note cache here.
            val revisions = noteCache.revisions(noteId).map { it.toDomain() }
                .takeIf { historyIsComplete(note, it) }
                ?: api.revisions(noteId).revisions.map { it.toDomain() }

            // Each delta is downloaded, verified and recorded in the media cache in sequence
            // order. Unlike reconstruction, an undecodable delta is skipped rather than failing
            // the prefetch.
            for (revision in revisions.sortedBy { it.sequence }) {
                val bytes = deltaBytes(noteId, revision.revisionId, allowNetwork = true)
                val delta = RevisionCodec.decode(bytes) ?: continue
                // The returned stickers are discarded; the call matters for storing each image in
                // the sticker store.
                localise(noteId, revision.revisionId, delta.stickers, allowNetwork = true)
            }

            note.backgroundMediaId?.let { mediaId ->
                val local = media.localCopy(mediaId)
                // A background that cannot be copied locally ends the prefetch with that failure,
                // after the deltas were already fetched.
                if (local is AppResult.Failure) return@withContext local
            }
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = {
                if (it is CancellationException) throw it
                AppResult.Failure(it.toDomainError())
            },
        )
    }

    // Rebuilds a note's content (background, strokes, stickers, order) from the local cache only.
    private suspend fun reconstructCached(noteId: String): AppResult<NoteContent> {
        // A note that is not cached counts as Offline, the same error the online paths fall back
        // on.
        val note = noteCache.findNote(noteId)?.toDomain() ?: return AppResult.Failure(DomainError.Offline)
        return runCatching {
            // The background path comes only from the cache. If it is absent, the IOException
            // becomes a mapped failure through the fold.
            val backgroundPath = note.backgroundMediaId?.let { mediaId ->
                (media.cachedCopy(mediaId) as? AppResult.Success)?.value
                    ?: throw java.io.IOException("The note background is unavailable.")
            }
            // Without a background photo, a stored colour wins; otherwise the canvas is blank.
            val background = when (val backgroundMediaId = note.backgroundMediaId) {
                null -> note.backgroundColor?.let(CanvasBackground::Colour) ?: CanvasBackground.Blank
                else -> {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Reads only the bounds, as in reconstructInternal; here a bad image throws
                    // instead of returning Malformed directly.
                    BitmapFactory.decodeFile(backgroundPath, bounds)
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        throw java.io.IOException("The cached background is corrupt.")
                    }
                    CanvasBackground.Photo(CanvasPhoto(backgroundMediaId, bounds.outWidth, bounds.outHeight))
                }
            }
            val revisions = noteCache.revisions(noteId).map { it.toDomain() }
            // An incomplete cached chain fails as Storage, since a partial replay would show wrong
            // content.
            if (!historyIsComplete(note, revisions)) {
                return AppResult.Failure(DomainError.Storage)
            }
            val strokes = mutableListOf<Stroke>()
            val stickers = mutableListOf<Sticker>()
            val order = mutableListOf<EditKind>()
            // Revisions are applied in ascending sequence order. allowNetwork = false keeps
            // rebuilding cache-only, so any missing payload fails the whole note.
            revisions.sortedBy { it.sequence }.forEach { revision ->
                val decoded = RevisionCodec.decode(deltaBytes(noteId, revision.revisionId, allowNetwork = false))
                    ?: throw java.io.IOException("Revision payload is corrupt or unsupported.")
                // Stroke, sticker and edit-order lists grow together per revision, so their
                // relative order across revisions is preserved.
                strokes += decoded.strokes
                stickers += localise(noteId, revision.revisionId, decoded.stickers, allowNetwork = false)
                order += decoded.order
            }
            // backgroundPath stays null for colour and blank backgrounds.
            NoteContent(note, background, strokes, stickers, backgroundPath, order)
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { if (it is CancellationException) throw it else AppResult.Failure(it.toDomainError()) }
        )
    }

    /**
     * Replaces each sticker's image id with a revision-qualified id in the local sticker store.
     * When the store does not hold that image yet, the part is fetched and stored under the new id.
     * Stickers without an image pass through untouched; an already-stored image is not fetched.
     */
    private suspend fun localise(
        noteId: String,
        revisionId: String,
        stickers: List<Sticker>,
        allowNetwork: Boolean,
    ): List<Sticker> = stickers.map { sticker ->
        if (!sticker.hasImage) return@map sticker
        // Qualifies the id by revision: revision "r7" with image "s1" gives "r7-s1", so identical
        // image ids from different revisions are stored separately.
        val local = "$revisionId-${sticker.imageId}"
        // Any non-success result from the store counts as not stored.
        val stored = (stickerStore.path(local) as? AppResult.Success)?.value
        if (stored == null) {
            // The image part is named by the sticker's imageId. With allowNetwork false, a part
            // that is not cached throws IOException.
            val file = partFile(noteId, revisionId, sticker.imageId, allowNetwork = allowNetwork)
            stickerStore.store(local, file.readBytes())
        }
        // Only imageId changes; every other sticker field is copied unchanged.
        sticker.copy(imageId = local)
    }

    /** Sweeps cached previews, keeping the composite keys of every note's current revision; failures are ignored. */
    private suspend fun sweepPreviews() {
        // Failures from the DAO or the sweep are swallowed, so a download that triggered the sweep
        // still returns its file.
        runCatching {
            // Each cached note with a current revision contributes that revision's composite key
            // to the set that is kept.
            val current = noteCache.allNotes()
                .mapNotNull { it.currentRevisionId }
                .map { MediaCache.revisionKey(it, "composite") }.toSet()
            val evicted = cache.sweepPreviews(current)
            // Logs only when at least one preview was evicted.
            if (evicted.isNotEmpty()) println("DoodleMedia: evicted ${evicted.size} preview(s) over the cache bound")
        }
    }

    /**
     * A part file of a revision: the verified offline copy when there is one, otherwise
     * downloaded (hash-verified if [verify] is set) under a per-key lock.
     */
    private suspend fun partFile(
        noteId: String,
        revisionId: String,
        part: String,
        verify: Boolean = false,
        allowNetwork: Boolean = true,
    ): File {
        val key = MediaCache.revisionKey(revisionId, part)
        // Fast path without the lock for parts already cached.
        cache.verifiedOffline(key)?.let {
            return it
        }
        // Cache-only callers stop here instead of downloading.
        if (!allowNetwork) throw IOException("The cached revision payload is unavailable.")

        // ConcurrentHashMap's getOrPut hands every concurrent caller for a key the same Mutex, so
        // one part is downloaded at most once at a time.
        val lock = partDownloads.getOrPut(key) { Mutex() }
        return lock.withLock {
            // Re-checked under the lock: a caller that waited finds the file its predecessor just
            // downloaded and skips a second download.
            cache.verifiedOffline(key)?.let {
                return@withLock it
            }
            val download = api.revisionDownload(noteId = noteId, revisionId = revisionId)
            // The download response lists URLs by part name; a missing entry aborts with
            // IOException.
            val url = download.downloads[part]?.url
                ?: throw IOException("The server returned no $part download.")
            val destination = cache.fileFor(key)
            // The expected hash is passed only when verify is set; otherwise it is null.
            transfer.download(url, destination, download.contentHash.takeIf { verify })
            // Records the hash of the file as written to disk, for later cache lookups.
            cache.record(key, MediaTransfer.sha256Of(destination))
            // A freshly downloaded preview-capable part can grow the cache; sweep previews here too.
            if (part == "overlay" || part == "composite") {
                sweepPreviews()
            }
            destination
        }
    }
}

/**
 * Keeps live state, including its ended flag, when the server reports one.
 */
fun NoteDto.toDomain(): Note = Note(
    noteId = noteId,
    conversationId = conversationId,
    creatorUserId = creatorUserId,
    backgroundMediaId = backgroundMediaId,
    backgroundColor = backgroundColor,
    currentRevisionId = currentRevisionId,
    currentSequence = currentSequence,
    createdAt = createdAt,
    updatedAt = updatedAt,
    live = live?.let { LiveNoteState(it.startedByUserId, it.startedAt, it.ended) },
)

private fun RevisionDto.toDomain(): Revision = Revision(
    revisionId = revisionId,
    noteId = noteId,
    sequence = sequence,
    baseSequence = baseSequence,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    liveSessionId = liveSessionId,
    roomId = roomId,
    contentHash = contentHash,
    createdAt = createdAt,
)

/**
 * cachedAt is stamped at conversion time. Live state is not part of the cached row.
 */
internal fun Note.toEntity(): CachedNoteEntity = CachedNoteEntity(
    noteId = noteId,
    conversationId = conversationId,
    creatorUserId = creatorUserId,
    backgroundMediaId = backgroundMediaId,
    backgroundColor = backgroundColor,
    currentRevisionId = currentRevisionId,
    currentSequence = currentSequence,
    createdAt = createdAt,
    updatedAt = updatedAt,
    cachedAt = System.currentTimeMillis(),
)

/**
 * Rebuilt from the cached row, which carries no live state.
 */
private fun CachedNoteEntity.toDomain(): Note = Note(
    noteId = noteId,
    conversationId = conversationId,
    creatorUserId = creatorUserId,
    backgroundMediaId = backgroundMediaId,
    backgroundColor = backgroundColor,
    currentRevisionId = currentRevisionId,
    currentSequence = currentSequence,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

internal fun CachedRevisionEntity.toDomain(): Revision = Revision(
    revisionId = revisionId,
    noteId = noteId,
    sequence = sequence,
    baseSequence = baseSequence,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    liveSessionId = liveSessionId,
    roomId = roomId,
    contentHash = contentHash,
    createdAt = createdAt,
)

/** Persists [note] into the note cache. */
internal suspend fun NoteCacheDao.storeNote(note: Note) = upsertNote(note.toEntity())

/** Replaces this note's cached history with [revisions] (skipped when empty, so an empty
 * fetch never erases the cache). Prunes only this note's rows that are not in [revisions],
 * then stores [revisions]. */
internal suspend fun NoteCacheDao.replaceRevisions(noteId: String, revisions: List<Revision>) {
    // Skipped when empty, so a failed or empty fetch never wipes cached history.
    if (revisions.isEmpty()) return
    // For example, with r1, r2 and r3 cached and r1 and r2 fetched, r3 is deleted and then r1 and
    // r2 are upserted.
    deleteRevisionsExcept(noteId, revisions.map { it.revisionId })
    storeRevisions(revisions)
}

/** Caches [revisions]. */
internal suspend fun NoteCacheDao.storeRevisions(revisions: List<Revision>) {
    // An empty list makes no DAO call.
    if (revisions.isEmpty()) return
    upsertRevisions(
        revisions.map {
            // cachedAt is the time of this store; the other fields copy the revision.
            CachedRevisionEntity(
                revisionId = it.revisionId,
                noteId = it.noteId,
                sequence = it.sequence,
                baseSequence = it.baseSequence,
                authorUserId = it.authorUserId,
                authorDeviceId = it.authorDeviceId,
                liveSessionId = it.liveSessionId,
                contentHash = it.contentHash,
                createdAt = it.createdAt,
                cachedAt = System.currentTimeMillis(),
                roomId = it.roomId,
            )
        },
    )
}

/** A chain is complete only when every revision in `1..currentSequence` is cached for this
 * note with `sequence == baseSequence + 1` contiguity and the last one is the note's
 * current revision; any gap or mismatch returns false. */
internal fun historyIsComplete(note: Note, revisions: List<Revision>): Boolean {
    val sorted = revisions.sortedBy { it.sequence }
    // The count must equal currentSequence: a note at sequence 3 needs exactly three revisions.
    if (sorted.size != note.currentSequence) return false
    // Position i, counting from 0, needs sequence i+1 and baseSequence i, so 1/0, 2/1, 3/2 pass. A
    // duplicate or skipped sequence, or a revision of another note, fails.
    val contiguous = sorted.indices.all { i ->
        sorted[i].sequence == i + 1 &&
            sorted[i].noteId == note.noteId &&
            sorted[i].baseSequence == i
    }
    if (!contiguous) return false
    // A note with no revisions is complete only when it also names no current revision.
    if (note.currentSequence == 0) return note.currentRevisionId == null
    // The highest-sequence revision must be the one the note calls current.
    return sorted.lastOrNull()?.revisionId == note.currentRevisionId
}
