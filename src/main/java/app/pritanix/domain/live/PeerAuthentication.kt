package app.pritanix.domain.live

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies that a presenting peer holds the private key behind a given public key.
 *
 * Besides the signature this enforces two rules:
 *
 * - A signature is valid for exactly one challenge until it expires, and a spent challenge stays spent.
 *   [NonceLedger] records every challenge that has been answered, so a captured `(challenge, signature)`
 *   pair cannot simply be presented twice. Expiry only bounds *when* it may be presented, not *how often*.
 * - The presented key must actually be an EC public key. A key that cannot be read is reported as
 *   [PeerRejection.UNUSABLE_KEY] rather than as a failed signature.
 *
 * Side-effect free apart from [NonceLedger]; only the signature is verified here.
 */
object PeerAuthentication {

    /**
     * @param peerPublicKeySpki The peer's registered public key, base64(X.509 SubjectPublicKeyInfo).
     * @param nowMillis The moment the signature is checked, so a response that arrives after expiry is
     *   rejected here.
     * @param ledger The set of challenges already answered. On success the challenge is recorded, so a
     *   captured `(challenge, signature)` pair cannot be presented again.
     * @return The first [PeerRejection] that applies, or null when the peer is authentic.
     */
    fun verify(
        challenge: PeerChallenge,
        signature: ByteArray,
        peerPublicKeySpki: String,
        nowMillis: Long,
        ledger: NonceLedger,
    ): PeerRejection? {
        // Expiry is checked first, so a stale challenge reports EXPIRED even if its signature is
        // also bad, and never reaches the ledger.
        if (challenge.isExpired(nowMillis)) {
            return PeerRejection.EXPIRED
        }
        // A zero-length signature is too short to be one. Checking it up front keeps that case reported
        // as a signature failure rather than a key failure.
        if (signature.isEmpty()) {
            return PeerRejection.INVALID_SIGNATURE
        }

        // Assigned only inside the try; every catch returns, so only the success path reads it.
        val verified: Boolean
        try {
            // A fresh KeyFactory and Signature are made per call, so no signing state is shared
            // between verifications.
            val publicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(peerPublicKeySpki)))
            verified = with(Signature.getInstance("SHA256withECDSA")) {
                initVerify(publicKey)
                // Verifies over the same preimage() the signer signs; changing any challenge field
                // makes the signature fail.
                update(challenge.preimage())
                verify(signature)
            }
        } catch (error: IllegalArgumentException) {
            // Unreadable base64. That is a stored key that cannot be used, distinct from forged bytes.
            return PeerRejection.UNUSABLE_KEY
        } catch (error: GeneralSecurityException) {
            // The bytes decoded but are not an EC key, or do not verify with this algorithm. A bad
            // signature is reported as such only when the key itself was usable; a key that can never
            // be used must not hide behind "the signature was wrong".
            return if (isReadableKey(peerPublicKeySpki)) {
                // The key parses on its own, so the failure came from the signature step.
                PeerRejection.INVALID_SIGNATURE
            } else {
                PeerRejection.UNUSABLE_KEY
            }
        }
        // A false result means the bytes were a well-formed signature that does not match this key
        // and preimage.
        if (!verified) {
            return PeerRejection.INVALID_SIGNATURE
        }

        // Only a verified signature reaches the ledger. Recording a forgery would let anything spend
        // challenges.
        return if (ledger.claim(challenge.nonce)) null else PeerRejection.REPLAYED
    }

    /** Whether the key decodes to an EC public key at all, independent of any signature. */
    private fun isReadableKey(peerPublicKeySpki: String): Boolean = try {
        // Same decode as in verify; any failure, whether base64 or key spec, counts as unreadable.
        KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(peerPublicKeySpki)))
        true
    } catch (
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        ignored: Exception,
    ) {
        false
    }

    /**
     * The set of challenge nonces this device has already answered.
     *
     * A `Set<String>` keyed by the Base64URL encoding rather than a set of nonce arrays: arrays have
     * reference equality, so a replay's copy of the nonce would never match.
     */
    class NonceLedger {
        /**
         * Only claim adds and nothing removes, so a nonce stays spent for as long as this ledger
         * instance lives.
         */
        private val answered = mutableSetOf<String>()

        /**
         * Records [nonce] as answered. Returns true when it was fresh, false when it had already been
         * spent.
         */
        fun claim(nonce: ByteArray): Boolean = answered.add(PeerChallenge.encodeNonce(nonce))

        /** How many challenges have been answered. */
        fun size(): Int = answered.size
    }
}
