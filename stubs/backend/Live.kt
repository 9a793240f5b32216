/*
 * Replacement of the app's backend for runs and tests (not the real service): live sessions
 * (members, signals with `after` cursors, sync, ICE), the live-room websocket that relays signals
 * and keeps them for polling, live-note holds, live invites (offer/answer/candidates), and the
 * byte relay `/relay/{channelId}` that the WebRTC stand-in uses for data channels
 * (contract in notes/relay-contract.md).
 */
package stubs.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString

internal class LiveMember(val userId: String, val deviceId: String, val publicKey: String)

internal class LiveSignal(val messageId: String, val from: String, val to: String?, val type: String, val payload: String, val createdAt: Long, val expiresAt: Long)

internal class LiveSession(
    val sessionId: String,
    val conversationId: String,
    val noteId: String?,
    val roomId: String,
    val initiatorDeviceId: String,
    val createdAt: Long,
    val expiresAt: Long,
) {
    val members = LinkedHashMap<String, LiveMember>()
    val signals = ArrayList<LiveSignal>()
    val sockets = HashMap<String, WebSocket>()
    val expired get() = expiresAt <= now()
}

internal class LiveInvite(
    val inviteId: String,
    val conversationId: String,
    val noteId: String,
    val roomId: String,
    val negotiationId: String,
    val from: Device,
    val to: Device,
    val offer: String,
    val expiresAt: Long,
) {
    var status = "PENDING"
        get() = if (field == "PENDING" && expiresAt <= now()) "EXPIRED" else field
    var answer: String? = null
    var answerer: Device? = null
    var acceptedAt: Long? = null
    val offerCandidates = ArrayList<String>()
    val answerCandidates = ArrayList<String>()
}

internal object Live {
    private const val SESSION_SECONDS = 3600L
    private const val SIGNAL_MILLIS = 5 * 60_000L
    private const val HOLD_MILLIS = 60_000L
    private const val INVITE_MILLIS = 2 * 60_000L
    private const val CANDIDATE_LIMIT = 64
    private const val CLOSE_EXPIRED = 4410
    private const val CLOSE_REPLACED = 4409
    private var lastStamp = 0L

    val routes = listOf(
        Route("POST", "conversations/{conversationId}/live-sessions") { call ->
            val conversation = Conversations.member(call)
            val noteId = call.str("noteId")
            val session = current(conversation.conversationId, noteId) ?: LiveSession(newId("lsn_"), conversation.conversationId,
                noteId, newId("room_"), call.device.deviceId, now(), now() + 1000 * (call.long("expiresInSeconds") ?: SESSION_SECONDS))
                .also { Store.sessions[it.sessionId] = it }
            join(session, call.device)
            sessionDto(session)
        },
        Route("GET", "conversations/{conversationId}/live-sessions/current") { call ->
            sessionDto(current(Conversations.member(call).conversationId, call.query("noteId")) ?: fail(404, "NOT_FOUND"))
        },
        Route("GET", "live-sessions/{sessionId}") { call -> sessionDto(session(call)) },
        Route("POST", "live-sessions/{sessionId}/members") { call -> session(call).also { join(it, call.device) }.let(::sessionDto) },
        Route("POST", "live-sessions/{sessionId}/ice") { call -> ice(session(call).expiresAt) },
        Route("POST", "live-sessions/{sessionId}/signals") { call ->
            val session = session(call)
            if (call.device.deviceId !in session.members) fail(403, "NOT_A_MEMBER")
            val to = call.str("toDeviceId")?.takeIf { it.isNotBlank() }
            if (to != null && to !in session.members) fail(404, "NOT_A_MEMBER")
            signal(session, call.device.deviceId, to, call.need("messageType"), call.str("payload") ?: "")
            Unit
        },
        Route("GET", "live-sessions/{sessionId}/signals") { call ->
            val session = session(call)
            obj("sessionId" to session.sessionId, "expiresAt" to session.expiresAt, "signals" to inbox(session, call))
        },
        Route("GET", "live-sessions/{sessionId}/sync") { call ->
            val session = session(call)
            obj("session" to sessionDto(session), "signals" to inbox(session, call))
        },
        Route("GET", "live-sessions/{sessionId}/socket", socket = true) { error("upgraded") },
        Route("POST", "notes/{noteId}/hold") { call ->
            val note = Notes.note(call)
            val live = note.live?.takeIf { !it.ended } ?: fail(409, "NOT_LIVE")
            live.holdUntil = now() + HOLD_MILLIS
            obj("noteId" to note.noteId, "expiresAt" to live.holdUntil)
        },
        Route("DELETE", "notes/{noteId}/hold") { call ->
            val note = Notes.note(call)
            val live = note.live?.takeIf { !it.ended } ?: fail(409, "NOT_LIVE")
            live.ended = true
            // Left without posting, an empty live note goes away.
            if (call.query("posting") == null && note.revisions.isEmpty()) Store.notes.remove(note.noteId)
            Unit
        },
        Route("POST", "conversations/{conversationId}/live-invites") { call ->
            val conversation = Conversations.member(call)
            val noteId = call.need("noteId")
            if (Store.notes[noteId]?.conversationId != conversation.conversationId) fail(404, "NOT_FOUND")
            val others = conversation.members.keys - call.user.userId
            val target = call.str("toDeviceId")?.let { id -> Store.devices[id]?.takeIf { it.userId in others && it.revokedAt == null } }
                ?: Store.devices.values.lastOrNull { it.userId in others && it.revokedAt == null && call.str("toDeviceId") == null }
                ?: fail(404, "NOT_FOUND")
            val invite = LiveInvite(newId("liv_"), conversation.conversationId, noteId, call.str("roomId") ?: newId("room_"),
                newId("neg_"), call.device, target, call.need("offer"), now() + INVITE_MILLIS)
            invite.offerCandidates += (call.strings("candidates") ?: emptyList()).take(CANDIDATE_LIMIT)
            Store.liveInvites[invite.inviteId] = invite
            obj("inviteId" to invite.inviteId, "roomId" to invite.roomId, "negotiationId" to invite.negotiationId,
                "expiresAt" to invite.expiresAt, "toUserId" to target.userId, "toDeviceId" to target.deviceId,
                "toIdentityPublicKey" to target.publicKey)
        },
        Route("GET", "live-invites/{inviteId}/bootstrap") { call ->
            val invite = invite(call, invitee = true)
            if (invite.status == "EXPIRED" || invite.status == "CANCELLED") fail(410, "LIVE_INVITE_${invite.status}")
            obj("inviteId" to invite.inviteId, "roomId" to invite.roomId, "conversationId" to invite.conversationId,
                "noteId" to invite.noteId, "negotiationId" to invite.negotiationId, "fromUserId" to invite.from.userId,
                "fromDeviceId" to invite.from.deviceId, "fromIdentityPublicKey" to invite.from.publicKey,
                "sessionId" to (current(invite.conversationId, invite.noteId)?.sessionId ?: ""), "offer" to invite.offer,
                "candidates" to invite.offerCandidates, "candidateCount" to invite.offerCandidates.size, "expiresAt" to invite.expiresAt)
        },
        Route("POST", "live-invites/{inviteId}/accept") { call ->
            val invite = invite(call, invitee = true)
            if (call.need("negotiationId") != invite.negotiationId) fail(409, "NEGOTIATION_MISMATCH")
            if (invite.status != "PENDING") fail(410, "LIVE_INVITE_${invite.status}")
            invite.status = "ACCEPTED"
            invite.answer = call.need("answer")
            invite.answerer = call.device
            invite.acceptedAt = now()
            invite.answerCandidates += (call.strings("candidates") ?: emptyList()).take(CANDIDATE_LIMIT)
            obj("inviteId" to invite.inviteId, "negotiationId" to invite.negotiationId, "status" to invite.status,
                "acceptedAt" to invite.acceptedAt)
        },
        Route("GET", "live-invites/{inviteId}/answer") { call ->
            val invite = invite(call, invitee = false)
            val answerer = invite.answerer
            obj("inviteId" to invite.inviteId, "negotiationId" to invite.negotiationId, "status" to invite.status,
                "answer" to invite.answer, "candidates" to invite.answerCandidates, "nextAfter" to invite.answerCandidates.size,
                "acceptedAt" to invite.acceptedAt, "fromUserId" to (answerer?.userId ?: ""),
                "fromDeviceId" to (answerer?.deviceId ?: ""), "fromIdentityPublicKey" to (answerer?.publicKey ?: ""))
        },
        Route("POST", "live-invites/{inviteId}/ice") { call ->
            val invite = invite(call, invitee = null)
            ice(invite.expiresAt).let { obj("inviteId" to invite.inviteId, "iceServers" to it["iceServers"], "expiresAt" to invite.expiresAt) }
        },
        Route("POST", "live-invites/{inviteId}/candidates") { call ->
            val invite = invite(call, invitee = null)
            if (call.need("negotiationId") != invite.negotiationId) fail(409, "NEGOTIATION_MISMATCH")
            val list = if (call.device === invite.from) invite.offerCandidates else invite.answerCandidates
            list += (call.strings("candidates") ?: fail(400, "VALIDATION_ERROR")).take(CANDIDATE_LIMIT - list.size)
            obj("inviteId" to invite.inviteId, "negotiationId" to invite.negotiationId, "stored" to list.size, "limit" to CANDIDATE_LIMIT)
        },
        Route("GET", "live-invites/{inviteId}/candidates") { call ->
            val invite = invite(call, invitee = null)
            val offerer = call.device === invite.from
            val list = if (offerer) invite.answerCandidates else invite.offerCandidates
            val after = call.query("after")?.toIntOrNull()?.coerceIn(0, list.size) ?: 0
            obj("inviteId" to invite.inviteId, "negotiationId" to invite.negotiationId,
                "fromDeviceId" to (if (offerer) invite.answerer?.deviceId ?: invite.to.deviceId else invite.from.deviceId),
                "firstIndex" to after, "candidates" to list.subList(after, list.size).toList(), "nextAfter" to list.size,
                "status" to invite.status)
        },
        Route("POST", "live-invites/{inviteId}/cancel") { call ->
            val invite = invite(call, invitee = null)
            val open = invite.status == "PENDING" || invite.status == "ACCEPTED"
            if (open) invite.status = "CANCELLED"
            obj("inviteId" to invite.inviteId, "status" to invite.status, "cancelled" to open)
        },
    )

    /** The newest open session of a conversation for [noteId]. */
    private fun current(conversationId: String, noteId: String?) =
        Store.sessions.values.lastOrNull { it.conversationId == conversationId && it.noteId == noteId && !it.expired }

    private fun session(call: Call): LiveSession {
        val session = Store.sessions[call.param("sessionId")]?.takeIf { !it.expired } ?: fail(404, "NOT_FOUND")
        Conversations.member(session.conversationId, call.user.userId)
        return session
    }

    private fun join(session: LiveSession, device: Device) {
        if (device.deviceId in session.members) return
        val member = LiveMember(device.userId, device.deviceId, device.publicKey)
        session.members[device.deviceId] = member
        broadcast(session, device.deviceId, obj("event" to "joined", "member" to memberDto(member)))
    }

    private fun signal(session: LiveSession, from: String, to: String?, type: String, payload: String) {
        lastStamp = maxOf(now(), lastStamp + 1)
        val signal = LiveSignal(newId("sig_"), from, to, type, payload, lastStamp, lastStamp + SIGNAL_MILLIS)
        session.signals += signal
        val frame = obj("event" to "signal", "signal" to signalDto(signal)).toString()
        session.sockets.filterKeys { it != from && (to == null || it == to) }.values.forEach { it.send(frame) }
    }

    /** Signals for the caller's device newer than the `after` cursor (a createdAt). */
    private fun inbox(session: LiveSession, call: Call): List<Any> {
        val after = call.query("after")?.toLongOrNull() ?: 0L
        val me = call.device.deviceId
        return session.signals.filter { it.createdAt > after && it.from != me && (it.to == null || it.to == me) && it.expiresAt > now() }
            .map(::signalDto)
    }

    private fun broadcast(session: LiveSession, except: String, frame: Any) =
        session.sockets.filterKeys { it != except }.values.forEach { it.send(frame.toString()) }

    private fun ice(expiresAt: Long): Map<String, Any?> {
        val host = Store.baseUrl.removePrefix("http://").trimEnd('/')
        return mapOf("iceServers" to listOf(obj("urls" to listOf("turn:$host?transport=tcp"), "username" to newId("ice_"),
            "credential" to newId("", 24))), "expiresAt" to expiresAt)
    }

    /** The path's invite; [invitee] true: only its target user, false: only its sender, null: either. */
    private fun invite(call: Call, invitee: Boolean?): LiveInvite {
        val invite = Store.liveInvites[call.param("inviteId")] ?: fail(404, "NOT_FOUND")
        val me = call.user.userId
        val allowed = when (invitee) {
            true -> me == invite.to.userId
            false -> call.device === invite.from
            null -> me == invite.to.userId || call.device === invite.from
        }
        if (!allowed) fail(404, "NOT_FOUND")
        return invite
    }

    private fun sessionDto(s: LiveSession) = obj(
        "sessionId" to s.sessionId, "conversationId" to s.conversationId, "noteId" to s.noteId, "roomId" to s.roomId,
        "initiatorDeviceId" to s.initiatorDeviceId, "createdAt" to s.createdAt, "expiresAt" to s.expiresAt,
        "serverTimeMillis" to now(), "members" to s.members.values.map(::memberDto),
    )

    private fun memberDto(m: LiveMember) = obj("userId" to m.userId, "deviceId" to m.deviceId, "identityPublicKey" to m.publicKey)

    private fun signalDto(s: LiveSignal) = obj("messageId" to s.messageId, "fromDeviceId" to s.from, "messageType" to s.type,
        "payload" to s.payload, "createdAt" to s.createdAt, "expiresAt" to s.expiresAt)

    /** The room socket of a session for the calling device, which joins the session if it hadn't. */
    fun upgrade(call: Call): MockResponse {
        val session = session(call)
        val device = call.device
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(Store) {
                if (session.expired) return@synchronized webSocket.close(CLOSE_EXPIRED, "expired").let { }
                session.sockets.put(device.deviceId, webSocket)?.close(CLOSE_REPLACED, "replaced")
                join(session, device)
                val present = session.sockets.keys.filter { it != device.deviceId }
                webSocket.send(obj("event" to "present", "deviceIds" to present).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(Store) {
                if (session.expired) return@synchronized webSocket.close(CLOSE_EXPIRED, "expired").let { }
                val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return@synchronized
                val to = frame.str("toDeviceId")
                val type = frame.str("messageType")
                if (to == null || type == null || to !in session.members) {
                    webSocket.send(obj("event" to "refused", "code" to "NOT_A_MEMBER", "toDeviceId" to to).toString())
                } else {
                    signal(session, device.deviceId, to, type, frame.str("payload") ?: "")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                left(webSocket, clean = true)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?): Unit = left(webSocket, clean = false)

            private fun left(webSocket: WebSocket, clean: Boolean): Unit = synchronized(Store) {
                if (session.sockets.remove(device.deviceId, webSocket)) {
                    broadcast(session, device.deviceId, obj("event" to "left", "deviceId" to device.deviceId, "clean" to clean))
                }
            }
        })
    }

    /** Closes every open room and relay socket (server stop). */
    fun closeAll() {
        synchronized(Store) { Store.sessions.values.forEach { s -> s.sockets.values.forEach { it.close(1001, "stopping") } } }
        Relay.closeAll()
    }
}

/** Pairs the two websocket ends of a channel and forwards every frame of one to the other. */
internal object Relay {
    private class Channel {
        val ends = ArrayList<WebSocket>(2)
        val backlog = ArrayList<Any>()
    }

    private val channels = HashMap<String, Channel>()

    fun upgrade(channelId: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(channels) {
            val channel = channels.getOrPut(channelId) { Channel() }
            if (channel.ends.size >= 2) return@synchronized webSocket.close(1008, "channel full").let { }
            channel.ends += webSocket
            if (channel.ends.size == 2) channel.backlog.forEach { send(webSocket, it) }
            if (channel.ends.size == 2) channel.backlog.clear()
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = forward(webSocket, text)

        override fun onMessage(webSocket: WebSocket, bytes: ByteString): Unit = forward(webSocket, bytes)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            end(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?): Unit = end(webSocket)

        private fun forward(webSocket: WebSocket, frame: Any): Unit = synchronized(channels) {
            val channel = channels[channelId]?.takeIf { webSocket in it.ends } ?: return@synchronized
            channel.ends.firstOrNull { it !== webSocket }?.let { send(it, frame) } ?: channel.backlog.add(frame)
            Unit
        }

        private fun end(webSocket: WebSocket): Unit = synchronized(channels) {
            val channel = channels[channelId]?.takeIf { webSocket in it.ends } ?: return@synchronized
            channels.remove(channelId)
            channel.ends.filter { it !== webSocket }.forEach { it.close(1000, "peer left") }
        }
    })

    private fun send(webSocket: WebSocket, frame: Any) {
        if (frame is ByteString) webSocket.send(frame) else webSocket.send(frame as String)
    }

    fun closeAll() = synchronized(channels) {
        channels.values.flatMap { it.ends }.forEach { it.close(1001, "stopping") }
        channels.clear()
    }
}
