package app.pritanix.data.repository

import app.pritanix.data.media.MediaCache
import app.pritanix.data.media.MediaTransfer
import app.pritanix.data.remote.dto.RevisionPartRequestDto
import app.pritanix.domain.note.NoteRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NoteRepositoryImpl
@Inject
constructor(
    private val cache: MediaCache,
) : NoteRepository {

    private suspend fun deltaBytes(
        noteId: String,
        revisionId: String,
        allowNetwork: Boolean = true,
    ): ByteArray = partFile(noteId, revisionId, "delta", verify = true, allowNetwork = allowNetwork).readBytes()

    private fun keepLocally(revisionId: String, part: String, payload: ByteArray) {
        keep(MediaCache.revisionKey(revisionId, part), payload)
    }

    /** Best-effort: failures while writing or recording are ignored. */
    private fun keep(key: String, payload: ByteArray) {
        runCatching {
            cache.fileFor(key).writeBytes(payload)
            // Runs only after the write succeeds, so a failed write leaves no hash recorded for
            // the key.
            cache.record(key, MediaTransfer.sha256Of(payload.inputStream()))
        }
    }

    // Describes a part by its byte length and the SHA-256 digest of those same bytes.
    private fun partRequest(bytes: ByteArray) =
        RevisionPartRequestDto(bytes.size, MediaTransfer.sha256Of(bytes.inputStream()))

}
