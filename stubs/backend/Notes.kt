/*
 * Replacement of the app's backend for runs and tests (not the real service): notes, revisions
 * with upload slots and downloads by part, media objects, and the blob store that serves the
 * slot URLs (PUT checked against the authorized size and sha256, GET by the same URL).
 */
package stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** The live state of a note drawn together. */
internal class LiveState(val startedBy: String, val startedAt: Long) {
    var ended = false
    var holdUntil = 0L
}

/** One committed revision; [parts] maps part names to blob keys. */
internal class Revision(
    val revisionId: String,
    val noteId: String,
    val sequence: Int,
    val baseSequence: Int,
    val authorUserId: String,
    val authorDeviceId: String,
    val liveSessionId: String?,
    val roomId: String?,
    val contentHash: String,
    val parts: Map<String, String>,
    val createdAt: Long,
)

internal class Note(
    val noteId: String,
    val conversationId: String,
    val creatorUserId: String,
    val backgroundMediaId: String?,
    val backgroundColor: Long?,
    val createdAt: Long,
) {
    var updatedAt = createdAt
    var live: LiveState? = null
    val revisions = ArrayList<Revision>()
    val hiddenFor = HashSet<String>()
    val current get() = revisions.lastOrNull()
}

/** An authorized upload: the bytes PUT to blobs/[key] must have [size] and [sha256]. */
internal class Slot(val key: String, val size: Long, val sha256: String, val expiresAt: Long) {
    val url get() = Store.baseUrl + "blobs/" + key
}

/** Slots granted for one revision, committed by its upload token. */
internal class PendingRevision(val revisionId: String, val noteId: String, val userId: String, val slots: Map<String, Slot>)

internal class Media(
    val mediaId: String,
    val ownerUserId: String,
    val mimeType: String,
    val width: Long,
    val height: Long,
    val slot: Slot,
    val createdAt: Long,
)

internal object Notes {
    private const val SLOT_SECONDS = 15 * 60L

    val routes = listOf(
        Route("GET", "conversations/{conversationId}/notes") { call ->
            obj("notes" to visible(Conversations.member(call), call.user.userId).map(::noteDto))
        },
        Route("POST", "conversations/{conversationId}/notes") { call ->
            val conversation = Conversations.member(call)
            val background = call.str("backgroundMediaId")?.also { if (it !in Store.media) fail(404, "NOT_FOUND") }
            val note = Note(newId("not_"), conversation.conversationId, call.user.userId, background, call.long("backgroundColor"), now())
            if (call.bool("live") == true) note.live = LiveState(call.user.userId, note.createdAt)
            Store.notes[note.noteId] = note
            touch(note)
            noteDto(note)
        },
        Route("GET", "notes/{noteId}") { call -> noteDto(note(call)) },
        Route("DELETE", "notes/{noteId}") { call ->
            val note = note(call)
            val role = Store.conversations.getValue(note.conversationId).members.getValue(call.user.userId).role
            if (note.creatorUserId != call.user.userId && role == "MEMBER") fail(403, "FORBIDDEN")
            Store.notes.remove(note.noteId)
            Unit
        },
        Route("DELETE", "notes/{noteId}/for-me") { call -> note(call).hiddenFor += call.user.userId },
        Route("GET", "notes/{noteId}/revisions") { call ->
            val note = note(call)
            obj("noteId" to note.noteId, "currentSequence" to sequence(note), "revisions" to note.revisions.map(::revisionDto))
        },
        Route("POST", "notes/{noteId}/revisions/uploads") { call ->
            val note = note(call)
            val expiresAt = now() + SLOT_SECONDS * 1000
            val token = newId("upl_", 32)
            val parts = linkedMapOf("delta" to call.obj("delta"), "overlay" to call.obj("overlay"), "composite" to call.obj("composite"))
            (call.body["stickers"] as? List<*>)?.forEachIndexed { i, s -> parts["sticker-$i"] = s as? JsonObject ?: fail(400, "VALIDATION_ERROR") }
            val slots = parts.mapValues { (name, part) ->
                slot("$token/$name", (part["size"] as? JsonPrimitive)?.content?.toLongOrNull(), part.str("sha256"), expiresAt)
            }
            val pending = PendingRevision(orderedId("rev_"), note.noteId, call.user.userId, slots)
            Store.pendingRevisions[token] = pending
            obj("revisionId" to pending.revisionId, "uploadToken" to token, "uploads" to slots.mapValues { (_, slot) ->
                obj("url" to slot.url, "headers" to mapOf("content-type" to "application/octet-stream"), "expiresAt" to expiresAt)
            })
        },
        Route("POST", "notes/{noteId}/revisions", handler = ::appendRevision),
        Route("DELETE", "notes/{noteId}/revisions/{revisionId}") { call ->
            val note = note(call)
            val revision = note.revisions.firstOrNull { it.revisionId == call.param("revisionId") } ?: fail(404, "NOT_FOUND")
            if (revision !== note.current) fail(409, "NOT_LATEST_REVISION")
            if (revision.authorUserId != call.user.userId && note.creatorUserId != call.user.userId) fail(403, "FORBIDDEN")
            note.revisions.removeAt(note.revisions.lastIndex)
            touch(note)
        },
        Route("GET", "notes/{noteId}/revisions/{revisionId}/download") { call ->
            val note = note(call)
            val revision = note.revisions.firstOrNull { it.revisionId == call.param("revisionId") } ?: fail(404, "NOT_FOUND")
            val expiresAt = now() + SLOT_SECONDS * 1000
            obj("revisionId" to revision.revisionId, "sequence" to revision.sequence, "contentHash" to revision.contentHash,
                "downloads" to revision.parts.mapValues { obj("url" to Store.baseUrl + "blobs/" + it.value, "expiresAt" to expiresAt) })
        },
        Route("POST", "media/uploads") { call ->
            val expiresAt = now() + SLOT_SECONDS * 1000
            val token = newId("upl_", 32)
            val mime = call.need("mimeType")
            val slot = slot("$token/media", call.long("size"), call.str("sha256"), expiresAt)
            val media = Media(newId("med_"), call.user.userId, mime, call.long("width") ?: 0, call.long("height") ?: 0, slot, now())
            Store.pendingMedia[token] = media
            obj("mediaId" to media.mediaId, "uploadUrl" to slot.url, "uploadHeaders" to mapOf("content-type" to mime),
                "expiresAt" to expiresAt, "uploadToken" to token)
        },
        Route("POST", "media") { call ->
            val token = call.need("uploadToken")
            val media = Store.pendingMedia[token]?.takeIf { it.ownerUserId == call.user.userId } ?: fail(404, "UPLOAD_NOT_FOUND")
            if (media.slot.key !in Store.blobs) fail(409, "UPLOAD_INCOMPLETE")
            Store.pendingMedia.remove(token)
            Store.media[media.mediaId] = media
            mediaDto(media)
        },
        Route("GET", "media/{mediaId}") { call -> mediaDto(Store.media[call.param("mediaId")] ?: fail(404, "NOT_FOUND")) },
        Route("GET", "media/{mediaId}/download") { call -> mediaDownload(Store.media[call.param("mediaId")] ?: fail(404, "NOT_FOUND")) },
    )

    /** Notes of [conversation] that [userId] hasn't hidden, oldest first. */
    fun visible(conversation: Conversation, userId: String) =
        Store.notes.values.filter { it.conversationId == conversation.conversationId && userId !in it.hiddenFor }

    /** The path's note; the caller must be a member of its conversation. */
    fun note(call: Call): Note {
        val note = Store.notes[call.param("noteId")] ?: fail(404, "NOT_FOUND")
        Conversations.member(note.conversationId, call.user.userId)
        return note
    }

    fun mediaDownload(media: Media) = obj("mediaId" to media.mediaId, "url" to media.slot.url,
        "expiresAt" to now() + SLOT_SECONDS * 1000, "sha256" to media.slot.sha256, "mimeType" to media.mimeType,
        "size" to media.slot.size)

    private fun sequence(note: Note) = note.current?.sequence ?: 0

    /** Marks a change of [note]: its conversation moves up and shows again for everyone. */
    private fun touch(note: Note) {
        note.updatedAt = now()
        Store.conversations[note.conversationId]?.let { it.updatedAt = note.updatedAt; it.hiddenFor.clear() }
    }

    private fun slot(key: String, size: Long?, sha256: String?, expiresAt: Long): Slot {
        if (size == null || size < 0 || sha256 == null || !sha256.matches(Regex("[0-9a-fA-F]{64}"))) fail(400, "VALIDATION_ERROR")
        return Slot(key, size, sha256.lowercase(), expiresAt).also { Store.slots[key] = it }
    }

    /** Commits an uploaded revision as base + 1; a base other than the current sequence is stale. */
    private fun appendRevision(call: Call): Any {
        val note = note(call)
        val token = call.need("uploadToken")
        val pending = Store.pendingRevisions[token]?.takeIf { it.noteId == note.noteId && it.userId == call.user.userId }
            ?: fail(404, "UPLOAD_NOT_FOUND")
        val base = call.long("baseSequence")?.toInt() ?: fail(400, "VALIDATION_ERROR")
        if (base != sequence(note)) fail(409, "STALE_BASE")
        if (pending.slots.values.any { it.key !in Store.blobs }) fail(409, "UPLOAD_INCOMPLETE")
        val hash = call.need("contentHash").lowercase()
        if (hash != pending.slots.getValue("delta").sha256) fail(400, "HASH_MISMATCH")
        Store.pendingRevisions.remove(token)
        // Revisions sort by id in the app: one authorized before the current one gets a later id.
        val id = pending.revisionId.takeIf { id -> note.revisions.all { it.revisionId < id } } ?: orderedId("rev_")
        val revision = Revision(id, note.noteId, base + 1, base, call.user.userId, call.device.deviceId,
            call.str("liveSessionId"), call.str("roomId"), hash, pending.slots.mapValues { it.value.key }, now())
        note.revisions += revision
        touch(note)
        return revisionDto(revision)
    }

    private fun noteDto(n: Note) = obj(
        "noteId" to n.noteId, "conversationId" to n.conversationId, "creatorUserId" to n.creatorUserId,
        "backgroundMediaId" to n.backgroundMediaId, "backgroundColor" to n.backgroundColor,
        "currentRevisionId" to n.current?.revisionId, "currentSequence" to sequence(n), "createdAt" to n.createdAt,
        "updatedAt" to n.updatedAt,
        "live" to n.live?.let { obj("startedByUserId" to it.startedBy, "startedAt" to it.startedAt, "ended" to it.ended) },
    )

    private fun revisionDto(r: Revision) = obj(
        "revisionId" to r.revisionId, "noteId" to r.noteId, "sequence" to r.sequence, "baseSequence" to r.baseSequence,
        "authorUserId" to r.authorUserId, "authorDeviceId" to r.authorDeviceId, "liveSessionId" to r.liveSessionId,
        "roomId" to r.roomId, "contentHash" to r.contentHash, "stickerCount" to r.parts.keys.count { it.startsWith("sticker-") },
        "createdAt" to r.createdAt,
    )

    private fun mediaDto(m: Media) = obj(
        "mediaId" to m.mediaId, "ownerUserId" to m.ownerUserId, "mediaType" to m.mimeType.substringBefore('/').uppercase(),
        "mimeType" to m.mimeType, "size" to m.slot.size, "width" to m.width, "height" to m.height,
        "sha256" to m.slot.sha256, "createdAt" to m.createdAt,
    )
}

/** The byte store behind slot URLs: `PUT blobs/{key}` fills an authorized slot, `GET blobs/{key}` reads it. */
internal object Blobs {
    fun serve(method: String, path: List<String>, request: RecordedRequest): MockResponse {
        val key = path.joinToString("/")
        val slot = Store.slots[key] ?: fail(404, "NOT_FOUND")
        return when (method) {
            "PUT" -> {
                if (slot.expiresAt < now()) fail(410, "UPLOAD_EXPIRED")
                val bytes = request.body.readByteArray()
                if (bytes.size.toLong() != slot.size) fail(400, "SIZE_MISMATCH")
                if (sha256(bytes) != slot.sha256) fail(400, "HASH_MISMATCH")
                Store.blobs[key] = bytes
                MockResponse().setResponseCode(200)
            }
            "GET" -> {
                val bytes = Store.blobs[key] ?: fail(404, "NOT_FOUND")
                MockResponse().setResponseCode(200).setHeader("Content-Type", "application/octet-stream")
                    .setBody(okio.Buffer().write(bytes))
            }
            else -> fail(405, "NOT_FOUND")
        }
    }
}
