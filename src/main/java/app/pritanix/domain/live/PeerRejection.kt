package app.pritanix.domain.live

/**
 * Why a peer's presented key was refused.
 *
 * These are deliberately not collapsed into one "the peer failed to authenticate", so an honest failure
 * can be told apart from an attack.
 */
enum class PeerRejection {
    /** The signature does not verify against the registered key. Possible tampering or impersonation. */
    INVALID_SIGNATURE,

    /** The challenge is past its expiry. A stale answer, not a forgery. */
    EXPIRED,

    /** The challenge was answered before. */
    REPLAYED,

    /** The registered key is not a usable EC public key. */
    UNUSABLE_KEY,
}
