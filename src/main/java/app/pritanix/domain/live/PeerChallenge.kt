package app.pritanix.domain.live

import java.util.Arrays
import java.util.Base64

/**
 * The challenge a peer answers during the mutual-authentication leg of the channel handshake.
 *
 * - A device never challenges itself: challenger and responder must differ.
 * - The exact bytes a signature covers are produced in one place, [preimage], so the signing side and the
 *   verifying side can never drift into signing different strings.
 *
 * Wall-clock expiry is honoured, but it is not what prevents reuse within the expiry window. Uniqueness is
 * enforced by [PeerAuthentication.NonceLedger], which spends each answered nonce.
 */
data class PeerChallenge(
    val sessionId: String,
    val challengerDeviceId: String,
    val responderDeviceId: String,
    val nonce: ByteArray,
    val expiresAtMillis: Long,
) {
    /**
     * Any violation throws IllegalArgumentException at construction, so every existing challenge
     * satisfies these rules.
     */
    init {
        require(sessionId.isNotBlank()) { "sessionId must not be blank." }
        require(challengerDeviceId.isNotBlank()) { "challengerDeviceId must not be blank." }
        require(responderDeviceId.isNotBlank()) { "responderDeviceId must not be blank." }
        // Exact string comparison, so ids that differ only in case count as different devices.
        require(challengerDeviceId != responderDeviceId) { "A device cannot challenge itself." }
        // With 32 bytes, unpadded Base64URL in the preimage is always 43 characters, because 32 ×
        // 8 / 6 rounds up to 43.
        require(nonce.size == NONCE_BYTES) { "nonce must be exactly $NONCE_BYTES bytes." }
        // Only positivity is checked. A challenge whose expiry has already passed can still be
        // built, and isExpired reports it expired at once.
        require(expiresAtMillis > 0) { "expiresAtMillis must be positive." }
    }

    /**
     * The bytes the responder signs and the challenger verifies.
     *
     * Fixed field order, each field on its own line after the versioned [AUTH_CONTEXT].
     *
     * The nonce is encoded, not embedded raw: this string is what gets signed, and it must look identical
     * on both sides.
     */
    fun preimage(): ByteArray = buildString {
        // Changing any text, order or separator here changes the signed bytes, and existing
        // signatures no longer verify.
        append(AUTH_CONTEXT)
        append('\n')
        append(sessionId)
        append('\n')
        append(challengerDeviceId)
        append('\n')
        append(responderDeviceId)
        append('\n')
        append(encodeNonce(nonce))
        append('\n')
        // The Long is written in plain decimal, so 120000 becomes the six characters "120000".
        append(expiresAtMillis)
    }.toByteArray(Charsets.UTF_8)

    /** Whether this challenge can no longer be answered at [nowMillis]. */
    fun isExpired(nowMillis: Long): Boolean = nowMillis >= expiresAtMillis

    // ByteArray members defeat data-class equality, so spell it out. Without this two challenges with
    // identical contents would compare unequal and identity-hash differently.
    override fun equals(other: Any?): Boolean =
        this === other ||
            other is PeerChallenge &&
            sessionId == other.sessionId &&
            challengerDeviceId == other.challengerDeviceId &&
            responderDeviceId == other.responderDeviceId &&
            nonce.contentEquals(other.nonce) &&
            expiresAtMillis == other.expiresAtMillis

    /**
     * Uses contentHashCode to match contentEquals, so equal challenges hash alike in sets and
     * maps.
     */
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + challengerDeviceId.hashCode()
        result = 31 * result + responderDeviceId.hashCode()
        result = 31 * result + nonce.contentHashCode()
        return 31 * result + expiresAtMillis.hashCode()
    }

    /**
     * Prints the nonce as a signed byte list, for example [-1, 0, 12, ...], not in the Base64URL
     * form used in the preimage.
     */
    override fun toString(): String =
        "PeerChallenge(" +
            "sessionId=$sessionId, " +
            "challengerDeviceId=$challengerDeviceId, " +
            "responderDeviceId=$responderDeviceId, " +
            "nonce=${nonce.contentToString()}, " +
            "expiresAtMillis=$expiresAtMillis" +
            ")"

    companion object {
        /** Versioned so a future signature scheme cannot be confused with this one. */
        const val AUTH_CONTEXT: String = "nibi-live-auth-v1"
        const val NONCE_BYTES: Int = 32

        /** How long a challenge stays answerable after issue. */
        const val CHALLENGE_TTL_MILLIS: Long = 60_000L

        /** Base64URL, no padding. */
        internal fun encodeNonce(nonce: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(nonce)
    }
}
