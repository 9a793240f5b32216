package app.pritanix.data.media

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * On-device media cache keyed by media id. Every read re-verifies the
 * recorded SHA-256 digest before the file is returned, so a corrupted
 * cache entry is discarded rather than used.
 *
 * It also bounds preview storage: [sweepPreviews] evicts
 * least-recently-modified preview entries once they pass
 * [HIGH_WATER_BYTES], down to [LOW_WATER_BYTES], sparing protected ids.
 * Digest records are never swept.
 */
@Singleton
class MediaCache
    @Inject
    constructor(
        @MediaCacheDirectory private val root: File,
    ) {
        /** Cached file for [mediaId] (may not exist yet). */
        fun fileFor(mediaId: String): File {
            // Creates the root on demand so callers can write straight to the returned file.
            root.mkdirs()
            return File(root, mediaId)
        }

        private fun digestFileFor(mediaId: String): File = File(root, "$mediaId$DIGEST_SUFFIX")

        /**
         * The verified cached file for [mediaId], or null when it is absent
         * or fails its integrity re-verification. A bad entry is evicted.
         */
        fun verified(
            mediaId: String,
            sha256: String,
        ): File? {
            val file = fileFor(mediaId)
            if (!file.isFile) return null
            if (!MediaTransfer.sha256Of(file).equals(sha256, ignoreCase = true)) {
                // A mismatch deletes both the file and its digest record, so verifiedOffline also
                // returns null until the entry is written and recorded again.
                evict(mediaId)
                return null
            }
            return file
        }

        /**
         * The cached file verified against its *recorded* digest. Null when
         * the digest record is absent, or when [verified] returns null.
         */
        fun verifiedOffline(mediaId: String): File? {
            val digest = digestFileFor(mediaId)
            // Trimming tolerates whitespace around the stored hex digest.
            val sha256 = if (digest.isFile) digest.readText().trim() else null
            return sha256?.let { verified(mediaId, it) }
        }

        /** Record a freshly-written file's digest for future re-verification. */
        fun record(
            mediaId: String,
            sha256: String,
        ) {
            root.mkdirs()
            digestFileFor(mediaId).writeText(sha256)
            // Touch so the sweep sees this entry as recently used.
            fileFor(mediaId).setLastModified(System.currentTimeMillis())
        }

        /** Drop the cached file and its digest record. */
        fun evict(mediaId: String) {
            fileFor(mediaId).delete()
            digestFileFor(mediaId).delete()
        }

        /** Total bytes of cached previews. */
        fun previewBytes(): Long = previews().sumOf { it.length() }

        /**
         * Enforce the preview bound: once cached previews exceed
         * [HIGH_WATER_BYTES], evict least-recently-modified non-protected
         * entries until back under [LOW_WATER_BYTES]. [protected] names the
         * media ids that are never evicted. Returns the evicted ids.
         */
        fun sweepPreviews(`protected`: Set<String> = emptySet()): List<String> {
            val previews = previews()
            var total = previews.sumOf { it.length() }
            // With the 64 MiB and 48 MiB marks, a sweep starting at 70 MiB frees at least 22 MiB
            // when enough unprotected previews exist.
            if (total <= HIGH_WATER_BYTES) return emptyList()
            val evicted = mutableListOf<String>()
            // Oldest modification time goes first. record touches files, so freshly recorded
            // entries go last.
            for (file in previews.sortedBy { it.lastModified() }) {
                if (total <= LOW_WATER_BYTES) break
                val id = file.name
                // Skipped entries never lower the total, so the sweep can end with the total still
                // above LOW_WATER_BYTES.
                if (id in `protected`) continue
                total -= file.length()
                evict(id)
                evicted += id
            }
            return evicted
        }

        // Only ids ending in a preview suffix count: notePreviewKey("7") gives "note-7-composite"
        // and revisionKey("3", "overlay") gives "revision-3-overlay". Digest records are excluded.
        private fun previews(): List<File> =
            root.listFiles().orEmpty().filter {
                it.isFile &&
                    !it.name.endsWith(DIGEST_SUFFIX) &&
                    PREVIEW_SUFFIXES.any(it.name::endsWith)
            }

        companion object {
            private const val DIGEST_SUFFIX = ".sha256"
            private val PREVIEW_SUFFIXES = listOf("-overlay", "-composite")

            /** Sweep starts above this total byte count. */
            const val HIGH_WATER_BYTES = 64L * 1024 * 1024

            /** Eviction continues down to this byte count. */
            const val LOW_WATER_BYTES = 48L * 1024 * 1024

            /** Media id of one [part] of a revision. */
            fun revisionKey(
                revisionId: String,
                part: String,
            ): String = "revision-$revisionId-$part"

            /** Media id of a note's composite preview. */
            fun notePreviewKey(noteId: String): String = "note-$noteId-composite"
        }
    }
