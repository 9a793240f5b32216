package app.pritanix.domain.live

import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Remote access to live-session control + signalling. Control calls return
 * [AppResult].
 */
interface LiveSignalingRepository {

    suspend fun open(conversationId: String, noteId: String): AppResult<LiveSession>

    /** The conversation's open live session, or null if none is active. */
    suspend fun current(conversationId: String, noteId: String): AppResult<LiveSession?>

    suspend fun join(sessionId: String): AppResult<LiveSession>

    suspend fun session(sessionId: String): AppResult<LiveSession>

    suspend fun send(
        sessionId: String,
        toDeviceId: String,
        type: SignalType,
        payload: String,
    ): AppResult<Unit>

    /**
     * Success may carry null, which callers must handle apart from a failure.
     */
    suspend fun sync(sessionId: String, after: Long): AppResult<SessionSync?>

    suspend fun receive(sessionId: String, after: Long): AppResult<List<Signal>?>

    /**
     * Shares its name with the invite repository's ice(), but takes a session id.
     */
    suspend fun ice(sessionId: String): AppResult<IceConfiguration>

    /** Room events for the session; the default opens no channel and emits nothing. */
    fun room(sessionId: String): Flow<RoomEvent> = emptyFlow()

    /** Sends a signal through the room; the default sends nothing and returns false. */
    fun sendThroughRoom(
        sessionId: String,
        toDeviceId: String,
        type: SignalType,
        payload: String,
    ): Boolean = false
}
