/*
 * Opens one WebSocket per live session, turns inbound text frames into room events on a cold flow,
 * and lets callers send signals over whichever socket is currently open for a session. The connect
 * flow and send share the open map: a socket enters it only once the handshake succeeds and leaves
 * it on failure, close or cancellation. Removals use remove(key, value), so late callbacks from an
 * older socket cannot evict a newer socket for the same session. Failures and closes started by
 * the relay emit a Closed event carrying a close code before the flow ends.
 */
package app.pritanix.data.live

import app.pritanix.core.environment.AppEnvironment
import app.pritanix.data.remote.dto.LiveMemberDto
import app.pritanix.data.remote.dto.SignalDto
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.RoomEvent
import app.pritanix.domain.live.Signal
import app.pritanix.domain.live.SignalType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Room signaling over one OkHttp WebSocket per live session. Incoming frames
 * become [RoomEvent]s; the socket closes when the collecting scope cancels.
 */
@Singleton
class LiveRoomSockets(
        client: OkHttpClient,
        private val json: Json,
        private val baseUrl: String,
    ) {
        /**
         * The URL in connect is built by plain concatenation, so apiBaseUrl must end with a slash.
         */
        @Inject
        constructor(
            client: OkHttpClient,
            json: Json,
            environment: AppEnvironment,
        ) : this(client, json, environment.apiBaseUrl)

        /**
         * Pings every 20 seconds detect a dead connection, and a read timeout of 0 disables the
         * read timeout so that a quiet room does not time out between frames.
         */
        private val client: OkHttpClient =
            client.newBuilder()
                .pingInterval(PING_SECONDS, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        /**
         * Holds at most one socket per session id; a second connect for the same session replaces
         * the entry when its handshake completes.
         */
        private val open = ConcurrentHashMap<String, WebSocket>()

        /** Connects and streams inbound room events until the scope cancels. */
        fun connect(sessionId: String): Flow<RoomEvent> =
            callbackFlow {
                // For session "s1", the path "api/v1/live-sessions/s1/socket" is appended directly
                // to baseUrl.
                val request =
                    Request.Builder()
                        .url("${baseUrl}api/v1/live-sessions/$sessionId/socket")
                        .build()
                val socket =
                    client.newWebSocket(
                        request,
                        object : WebSocketListener() {
                            override fun onOpen(webSocket: WebSocket, response: Response) {
                                // The socket is registered only after the handshake, so send
                                // returns false while the connection is still opening.
                                open[sessionId] = webSocket
                            }

                            override fun onMessage(webSocket: WebSocket, text: String) {
                                // Malformed or unrecognised frames decode to null and are dropped;
                                // trySend never blocks the OkHttp thread, and it drops the event
                                // if the buffer is full or the flow has closed.
                                decode(text)?.let { trySend(it) }
                            }

                            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                                open.remove(sessionId, webSocket)
                                // A lost connection is reported as an abnormal close, which is
                                // not final, so the follower reopens the room.
                                trySend(RoomEvent.Closed(ABNORMAL_CLOSURE))
                                // Closing the channel after queueing the Closed event ends
                                // collection and runs the awaitClose block.
                                close()
                            }

                            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                                // Answers the relay's close handshake with a normal close, after
                                // which OkHttp reports onClosed.
                                webSocket.close(NORMAL_CLOSURE, null)
                                open.remove(sessionId, webSocket)
                            }

                            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                                open.remove(sessionId, webSocket)
                                // The relay's close code tells the follower whether to reopen.
                                trySend(RoomEvent.Closed(code))
                                close()
                            }
                        },
                    )
                // Runs both when the collector cancels and after close(); calling close on a
                // socket that is already closing returns false in OkHttp and does nothing.
                awaitClose {
                    open.remove(sessionId, socket)
                    socket.close(NORMAL_CLOSURE, "left")
                }
            }

        /** Sends one signal to a peer over the session's open socket; false when none is open. */
        fun send(sessionId: String, toDeviceId: String, type: SignalType, payload: String): Boolean {
            // There is no socket before onOpen or after any removal, and the signal is then not
            // sent.
            val socket = open[sessionId] ?: return false
            val frame =
                json.encodeToString(
                    OutgoingFrame(
                        toDeviceId = toDeviceId,
                        messageType = type.name,
                        payload = payload,
                    ),
                )
            // OkHttp only queues the frame; it returns false when the socket is closing or its
            // outgoing queue is full.
            return socket.send(frame)
        }

        private fun decode(text: String): RoomEvent? {
            // Parse errors are turned into null, so a bad frame cannot throw on the OkHttp
            // callback thread.
            val frame = runCatching { json.decodeFromString(RoomFrame.serializer(), text) }.getOrNull() ?: return null
            // A "joined" frame without a member, a "signal" frame with an unknown type and a
            // "left" frame without a device id all yield null; "left" counts as clean only when
            // clean is explicitly true.
            return when (frame.event) {
                "joined" ->
                    frame.member?.let {
                        RoomEvent.Arrived(
                            LiveMember(
                                userId = it.userId,
                                deviceId = it.deviceId,
                                identityPublicKey = it.identityPublicKey,
                            ),
                        )
                    }
                "signal" ->
                    frame.signal?.let { signal ->
                        val type =
                            SignalType.entries.firstOrNull { it.name == signal.messageType }
                                ?: return@let null
                        // The type is matched by exact enum name, which is the same form send
                        // writes with type.name.
                        RoomEvent.Received(
                            Signal(
                                messageId = signal.messageId,
                                fromDeviceId = signal.fromDeviceId,
                                type = type,
                                payload = signal.payload,
                                createdAt = signal.createdAt,
                            ),
                        )
                    }
                "present" -> RoomEvent.Present(frame.deviceIds)
                "left" -> frame.deviceId?.let { RoomEvent.Left(it, clean = frame.clean == true) }
                "refused" -> RoomEvent.Refused(code = frame.code.orEmpty(), toDeviceId = frame.toDeviceId)
                else -> null
            }
        }

        @Serializable
        private data class OutgoingFrame(
            val toDeviceId: String,
            val messageType: String,
            val payload: String,
        )

        /**
         * All inbound events share this one flat shape; every field except event has a default, so
         * each frame carries only its own fields.
         */
        @Serializable
        private data class RoomFrame(
            val event: String,
            val deviceIds: List<String> = emptyList(),
            val member: LiveMemberDto? = null,
            val deviceId: String? = null,
            val clean: Boolean? = null,
            val signal: SignalDto? = null,
            val code: String? = null,
            val toDeviceId: String? = null,
        )

        private companion object {
            /**
             * 1000 and 1006 are the standard WebSocket codes for a normal close and an abnormal
             * closure.
             */
            const val PING_SECONDS = 20L
            const val NORMAL_CLOSURE = 1000
            const val ABNORMAL_CLOSURE = 1006
        }
    }
