package app.pritanix.data.repository

import app.pritanix.data.live.LiveRoomSockets
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.CreateLiveSessionRequestDto
import app.pritanix.data.remote.dto.IceConfigurationDto
import app.pritanix.data.remote.dto.LiveSessionDto
import app.pritanix.data.remote.dto.PostSignalRequestDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.IceServer
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.RoomEvent
import app.pritanix.domain.live.SessionSync
import app.pritanix.domain.live.Signal
import app.pritanix.domain.live.SignalType
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Live signaling client. Session state and signals go through the control
 * plane API; signals can also be sent over the live room socket.
 */
@Singleton
class LiveSignalingRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val io: CoroutineDispatcher,
    private val rooms: LiveRoomSockets,
) : LiveSignalingRepository {

    override suspend fun open(conversationId: String, noteId: String): AppResult<LiveSession> =
        call { api.openLiveSession(conversationId, CreateLiveSessionRequestDto(noteId)).toDomain() }

    override suspend fun join(sessionId: String): AppResult<LiveSession> =
        call { api.joinLiveSession(sessionId).toDomain() }

    override suspend fun session(sessionId: String): AppResult<LiveSession> =
        call { api.liveSession(sessionId).toDomain() }

    override suspend fun current(conversationId: String, noteId: String): AppResult<LiveSession?> {
        // The value is rewrapped as Success below so the method can return the nullable
        // LiveSession? result type.
        val result = call { api.currentLiveSession(conversationId, noteId).toDomain() }
        return when (result) {
            is AppResult.Success -> AppResult.Success(result.value)
            // 404 means no session is open: a normal outcome, not an error.
            is AppResult.Failure -> if ((result.error as? DomainError.Service)?.status == NOT_FOUND) {
                // Only a Service error whose status is exactly 404 becomes Success(null); a
                // network failure or a Service 500 is passed on unchanged.
                AppResult.Success(null)
            } else {
                result
            }
        }
    }

    override suspend fun send(
        sessionId: String,
        toDeviceId: String,
        type: SignalType,
        payload: String,
    ): AppResult<Unit> = call {
        // The enum constant name is the wire value, and receive and sync parse it back by exact
        // name, so renaming a SignalType constant changes what peers send and accept.
        api.postSignal(sessionId, PostSignalRequestDto(toDeviceId, type.name, payload))
    }

    override suspend fun receive(sessionId: String, after: Long): AppResult<List<Signal>> =
        call {
            // after is passed to the server unchanged; any signal whose messageType matches no
            // constant name exactly, case included, is silently left out, so the list can be
            // shorter than the server's.
            api.signals(sessionId, after).signals.mapNotNull { dto ->
                SignalType.entries.firstOrNull { it.name == dto.messageType }?.let {
                    Signal(dto.messageId, dto.fromDeviceId, it, dto.payload, dto.createdAt)
                }
            }
        }

    override suspend fun sync(sessionId: String, after: Long): AppResult<SessionSync> =
        call {
            // One request returns both the session and its pending signals, filtered by the same
            // exact-name rule as receive.
            val dto = api.liveSessionSync(sessionId, after)
            SessionSync(
                session = dto.session.toDomain(),
                signals = dto.signals.mapNotNull { sig ->
                    SignalType.entries.firstOrNull { it.name == sig.messageType }?.let {
                        Signal(sig.messageId, sig.fromDeviceId, it, sig.payload, sig.createdAt)
                    }
                },
            )
        }

    override suspend fun ice(sessionId: String): AppResult<IceConfiguration> =
        call { api.iceConfiguration(sessionId).toDomain() }

    /**
     * The flow comes straight from the socket layer, so its failures surface through the flow
     * rather than as AppResult.Failure.
     */
    override fun room(sessionId: String): Flow<RoomEvent> = rooms.connect(sessionId)

    override fun sendThroughRoom(
        sessionId: String,
        toDeviceId: String,
        type: SignalType,
        payload: String,
    ): Boolean = rooms.send(sessionId, toDeviceId, type, payload)

    private suspend fun <T> call(block: suspend () -> T): AppResult<T> =
        withContext(io) {
            try {
                AppResult.Success(block())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                AppResult.Failure(cause.toDomainError())
            }
        }

    private companion object {
        /**
         * Used only by current to recognise the no-open-session response.
         */
        const val NOT_FOUND = 404
    }
}

/**
 * Copies fields one to one and maps members in server order, one LiveMember per entry.
 */
private fun LiveSessionDto.toDomain(): LiveSession {
    return LiveSession(
        sessionId = sessionId,
        conversationId = conversationId,
        noteId = noteId,
        roomId = roomId,
        initiatorDeviceId = initiatorDeviceId,
        createdAt = createdAt,
        expiresAt = expiresAt,
        serverTimeMillis = serverTimeMillis,
        members = members.map { LiveMember(it.userId, it.deviceId, it.identityPublicKey) },
    )
}

/**
 * Each server's urls, username and credential are copied over; expiresAt passes through unchanged.
 */
private fun IceConfigurationDto.toDomain(): IceConfiguration {
    return IceConfiguration(
        servers = iceServers.map { IceServer(it.urls, it.username, it.credential) },
        expiresAt = expiresAt,
    )
}
