package app.pritanix.data.identity

/** Exposes the identity public key in a transportable form. */
interface IdentityKeySource {
    /** Base64 of the identity public key. */
    fun identityPublicKeyBase64(): String
}
