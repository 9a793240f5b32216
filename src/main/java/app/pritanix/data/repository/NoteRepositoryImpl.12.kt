package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.media.MediaCache
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.NoteRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NoteRepositoryImpl @Inject internal constructor(
  private val noteCache: NoteCacheDao,
  private val cache: MediaCache,
  private val stickerStore: StickerRepository,
) : NoteRepository {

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
    // Qualifying with the revision keeps the same image id apart across revisions, e.g. revision
    // "r7" and image "img3" give "r7-img3".
    val local = "$revisionId-${sticker.imageId}"
    // A failed lookup counts the same as a missing one, so the part is fetched again.
    val stored = (stickerStore.path(local) as? AppResult.Success)?.value
    if (stored == null) {
      val file = partFile(noteId, revisionId, sticker.imageId, allowNetwork = allowNetwork)
      stickerStore.store(local, file.readBytes())
    }
    sticker.copy(imageId = local)
  }

  /** Sweeps cached previews, keeping the composite keys of every note's current revision; failures are ignored. */
  private suspend fun sweepPreviews() {
    // Any exception from the cache or the sweep ends here and never reaches the caller.
    runCatching {
      val current = noteCache.allNotes()
        .mapNotNull { it.currentRevisionId }
        .map { MediaCache.revisionKey(it, "composite") }.toSet()
      val evicted = cache.sweepPreviews(current)
      if (evicted.isNotEmpty()) println("DoodleMedia: evicted ${evicted.size} preview(s) over the cache bound")
    }
  }

}
