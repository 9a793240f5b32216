package app.pritanix.domain.live

/** A device participating in a live session, with its identity public key. */
data class LiveMember(val userId: String, val deviceId: String, val identityPublicKey: String)
