/*
 * Protobuf message carrying a nonce and an expiry time in milliseconds, under field numbers 1 and
 * 2.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class AuthChallengeDto(
    @ProtoNumber(1) val nonce: ByteArray = ByteArray(0),
    @ProtoNumber(2) val expiresAtMillis: Long = 0,
)
