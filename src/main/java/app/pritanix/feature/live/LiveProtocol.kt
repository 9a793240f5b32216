package app.pritanix.feature.live

import app.pritanix.feature.live.wire.EnvelopeDto
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Binary ProtoBuf encoding of live-session envelopes.
 */
object LiveProtocol {
    /** This build's protocol version. */
    const val PROTOCOL_VERSION = 2

    // encodeDefaults=false keeps the binary minimal; decoding restores the same defaults.
    private val protobuf = ProtoBuf { encodeDefaults = false }

    /**
     * Unlike decode, this catches nothing, so a serialization failure throws to the caller. Fields
     * left at their defaults are omitted from the bytes.
     */
    fun encode(envelope: EnvelopeDto): ByteArray = protobuf.encodeToByteArray(EnvelopeDto.serializer(), envelope)

    /** Null for a malformed or hostile frame, no exception reaches callers. */
    fun decode(bytes: ByteArray): EnvelopeDto? =
        runCatching { protobuf.decodeFromByteArray(EnvelopeDto.serializer(), bytes) }.getOrNull()

    /** True if the peer supports this build's protocol version. */
    fun negotiable(peerVersions: List<Int>): Boolean = PROTOCOL_VERSION in peerVersions
}
