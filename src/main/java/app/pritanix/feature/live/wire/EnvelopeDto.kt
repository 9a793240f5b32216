package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Wire envelope: common header fields plus optional payload messages.
 */
@Serializable
data class EnvelopeDto(
    @ProtoNumber(1) val protocolVersion: Int = 0,
    @ProtoNumber(2) val sessionId: String = "",
    @ProtoNumber(3) val noteId: String = "",
    @ProtoNumber(4) val senderUserId: String = "",
    @ProtoNumber(5) val senderDeviceId: String = "",
    @ProtoNumber(6) val messageId: String = "",
    @ProtoNumber(7) val sequence: Long = 0L,
    @ProtoNumber(8) val roomId: String = "",

    // Payloads
    @ProtoNumber(10) val hello: SessionHelloDto? = null,
    @ProtoNumber(11) val authChallenge: AuthChallengeDto? = null,
    @ProtoNumber(12) val authResponse: AuthResponseDto? = null,
    @ProtoNumber(20) val strokeBegin: StrokeBeginDto? = null,
    @ProtoNumber(21) val strokePoints: StrokePointsDto? = null,
    @ProtoNumber(22) val strokeEnd: StrokeEndDto? = null,
    @ProtoNumber(23) val strokeCancel: StrokeCancelDto? = null,
    @ProtoNumber(24) val stickerPlace: StickerPlaceDto? = null,
    @ProtoNumber(25) val stickerWithdraw: StickerWithdrawDto? = null,
    @ProtoNumber(26) val stickerImageChunk: StickerImageChunkDto? = null,
    @ProtoNumber(30) val sessionLeave: SessionLeaveDto? = null,
    @ProtoNumber(40) val heartbeatPing: HeartbeatPingDto? = null,
    @ProtoNumber(41) val heartbeatPong: HeartbeatPongDto? = null,
    @ProtoNumber(42) val linkProbe: LinkProbeDto? = null,
    @ProtoNumber(50) val roomInvite: RoomInviteDto? = null,
    @ProtoNumber(51) val roomJoin: RoomJoinDto? = null,
    @ProtoNumber(52) val roomLeave: RoomLeaveDto? = null,
    @ProtoNumber(53) val roomClosed: RoomClosedDto? = null,
    @ProtoNumber(54) val roomCommitted: RoomCommittedDto? = null,
)
