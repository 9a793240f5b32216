package app.pritanix.data.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Owns the non-exportable device identity key in the Android Keystore.
 *
 * The private key is generated inside AndroidKeyStore and is never exported from it.
 *
 * The private key never exists as Kotlin-heap bytes. Read it at the moment of signing via
 * [identityPrivateKey]; never retain a PrivateKey reference beyond the scope of a sign call.
 */
@Singleton
class DeviceKeyStore @Inject constructor() : IdentityKeySource {

    /**
     * AndroidKeyStore must be loaded before any lookup; it takes no stream or password, hence
     * null.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /** Ensures the identity keypair exists, generating it on first call (idempotent). */
    fun ensureIdentityKey() {
        // Generating under an existing alias would replace the key, so a public key already handed
        // out would stop matching.
        if (keyStore.containsAlias(IDENTITY_ALIAS)) return

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        // Only SHA-256 is authorized for this key, so signatures must use SHA256withECDSA.
        generator.initialize(
            KeyGenParameterSpec.Builder(
                IDENTITY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")) // P-256
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        generator.generateKeyPair()
    }

    /** X.509 SubjectPublicKeyInfo of the identity key, Base64 (NO_WRAP). */
    override fun identityPublicKeyBase64(): String {
        ensureIdentityKey()
        // The keystore exposes the public key through the certificate stored with the entry.
        val certificate = keyStore.getCertificate(IDENTITY_ALIAS)
            ?: throw IllegalArgumentException("Identity key is missing after generation.")
        return Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP)
    }

    /**
     * Returns the non-exportable identity [PrivateKey] for use in a Signature operation.
     * The returned object is a handle into AndroidKeyStore; the private key bytes never
     * materialize in Kotlin heap. Must be called at the moment of signing only.
     */
    fun identityPrivateKey(): PrivateKey {
        ensureIdentityKey()
        // Keystore entries take no password; an entry under the alias that is not a private key
        // casts to null and throws.
        return keyStore.getKey(IDENTITY_ALIAS, null) as? PrivateKey
            ?: throw IllegalArgumentException("Identity private key is missing.")
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val IDENTITY_ALIAS = "nibi_device_identity"
    }
}
