package app.pritanix.data.repository

import app.pritanix.data.media.MediaCache
import app.pritanix.data.media.MediaTransfer
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.domain.note.NoteRepository
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val transfer: MediaTransfer,
    private val cache: MediaCache,
) : NoteRepository {

    /** One lock per revision payload while it is being fetched, so concurrent callers coalesce. */
    private val partDownloads = ConcurrentHashMap<String, Mutex>()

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
        cache.verifiedOffline(key)?.let {
            return it
        }
        // Offline-only callers fail on a cache miss rather than touching the network.
        if (!allowNetwork) throw IOException("The cached revision payload is unavailable.")

        val lock = partDownloads.getOrPut(key) { Mutex() }
        return lock.withLock {
            // Check again under the lock: a caller that waited here gets the file the previous
            // holder just recorded instead of downloading it a second time.
            cache.verifiedOffline(key)?.let {
                return@withLock it
            }
            val download = api.revisionDownload(noteId = noteId, revisionId = revisionId)
            val url = download.downloads[part]?.url
                ?: throw IOException("The server returned no $part download.")
            val destination = cache.fileFor(key)
            // The expected hash is passed only when verify is set; otherwise null goes through.
            transfer.download(url, destination, download.contentHash.takeIf { verify })
            // Record the hash of the bytes actually written, so later offline checks match this
            // file even when the download itself was not verified.
            cache.record(key, MediaTransfer.sha256Of(destination))
            // A freshly downloaded preview-capable part can grow the cache; sweep previews here too.
            if (part == "overlay" || part == "composite") {
                sweepPreviews()
            }
            destination
        }
    }
}
