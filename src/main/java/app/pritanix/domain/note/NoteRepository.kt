package app.pritanix.domain.note

import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError

/**
 * Notes on a photo message and their revision chains.
 */
interface NoteRepository {
    /** The notes in a given conversation. */
    suspend fun notes(conversationId: String): AppResult<List<Note>>

    /** Fetch one note's metadata. */
    suspend fun note(noteId: String): AppResult<Note?>

    /** Peek the conversation-notes list cache only. The default reports Offline. */
    suspend fun cachedNotes(conversationId: String): AppResult<List<Note>> = AppResult.Failure(DomainError.Offline)

    /** User ids that contributed to a revision; [allowNetwork] lets the caller permit a
     *  fetch. The default returns an empty list. */
    suspend fun contributors(
        noteId: String,
        revisionId: String,
        allowNetwork: Boolean = false,
    ): AppResult<List<String>> = AppResult.Success(emptyList())

    /**
     * The note's revision chain. The `history(note)` overload and the default no-row path both
     * delegate here, so every implementation must supply this one.
     */
    suspend fun history(noteId: String): AppResult<List<Revision>>

    /** The same history from the caller's [note] row. */
    suspend fun history(note: Note): AppResult<List<Revision>> = history(note.noteId)

    /**
     * `backgroundMediaId` is the background photo, or null for none. `backgroundColor` is an ARGB
     * value, and leaving it null means the backdrop has no colour. A `Failure` result means no
     * `Note` is returned.
     */
    suspend fun create(
        conversationId: String,
        backgroundMediaId: String?,
        backgroundColor: Int? = null,
    ): AppResult<Note>

    /** A pending composite for the note, if any. Default null. */
    suspend fun pendingComposite(noteId: String): AppResult<String?> = AppResult.Success(null)

    /** Delete a note. */
    suspend fun delete(noteId: String): AppResult<Unit> = AppResult.Failure(DomainError.Unknown)

    /** Permanently forget a note. */
    suspend fun forget(noteId: String): AppResult<Unit> = AppResult.Failure(DomainError.Unknown)

    /** Hide this note on this device only. */
    suspend fun deleteForMe(noteId: String): AppResult<Unit> = AppResult.Failure(DomainError.Unknown)

    /** The note's current published content. */
    suspend fun reconstruct(noteId: String): AppResult<NoteContent>

    /** The content cache alone. The default reports Offline. */
    suspend fun cachedReconstruct(noteId: String): AppResult<NoteContent> = AppResult.Failure(DomainError.Offline)

    /** Peek the revision-history cache. The default reports Offline. */
    suspend fun cachedHistory(noteId: String): AppResult<List<Revision>> = AppResult.Failure(DomainError.Offline)

    /** Peek the note cache only — null when not cached. */
    suspend fun cachedNote(noteId: String): AppResult<Note?> = AppResult.Success(null)

    /** Like [reconstruct], for use when publishing a revision. */
    suspend fun reconstructForSync(noteId: String): AppResult<NoteContent> = reconstruct(noteId)

    /** Warm the caches a later view of the note may need. */
    suspend fun prefetch(noteId: String): AppResult<Unit> = AppResult.Success(Unit)

    /** Seed the device cache with a locally-known note. No-op by default. */
    suspend fun remember(note: Note) {}

    /** Peek one composite from cache. Null = uncached. */
    suspend fun cachedComposite(noteId: String, revisionId: String): AppResult<String?> = AppResult.Success(null)

    /** Peek one overlay from cache. Null = uncached. */
    suspend fun cachedOverlay(noteId: String, revisionId: String): AppResult<String?> = AppResult.Success(null)

    /** A revision's composite. */
    suspend fun composite(
        noteId: String,
        revisionId: String,
    ): AppResult<String>

    /**
     * This is the fetching counterpart of `cachedOverlay`. Its success value is a non-null
     * `String`, so a revision with no overlay has to come back as a `Failure`, not as null.
     * `composite` works the same way.
     */
    suspend fun overlay(noteId: String, revisionId: String): AppResult<String>

    /** Append a new revision to the chain on top of [baseSequence]. */
    suspend fun publish(
        noteId: String,
        baseSequence: Int,
        strokes: List<Stroke>,
        stickers: List<Sticker> = emptyList(),
        liveSessionId: String? = null,
        roomId: String? = null,
        order: List<EditKind> = emptyList(),
    ): AppResult<Revision>

    /** Remove the note's latest revision. */
    suspend fun removeLatestRevision(
        noteId: String,
        revisionId: String,
    ): AppResult<Unit> = AppResult.Failure(DomainError.Unknown)

    /** Drop a revision from the local cache. No-op by default. */
    suspend fun forgetRevision(revisionId: String) {}
}
