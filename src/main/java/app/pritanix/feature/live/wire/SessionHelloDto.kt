package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Carries this client's supported protocol versions, an empty list by default.
 */
@Serializable
data class SessionHelloDto(
    /** Wire protocol versions this client supports. */
    @ProtoNumber(1) val supportedProtocolVersions: List<Int> = emptyList(),
)
