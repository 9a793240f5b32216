/*
 * Stand-in for the AndroidKeyStore provider, which exists only on a device: a software
 * java.security.Provider registered under the same name, so the app's own key code (DeviceKeyStore,
 * KeystorePeerSigner) runs unchanged. Keys are real EC keys made by the JVM's own provider and kept in
 * memory for the life of this JVM; nothing enforces the purposes or digests a KeyGenParameterSpec names.
 */
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/** Installs the software "AndroidKeyStore" provider (KeyStore and EC KeyPairGenerator). */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Key pairs by alias. */
    private val entries = ConcurrentHashMap<String, KeyPair>()

    /**
     * Registers the provider unless this class loader's copy already is; runs and tests call it before the
     * app touches keys.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is SoftwareProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(SoftwareProvider())
    }

    @Suppress("DEPRECATION")
    private class SoftwareProvider : Provider(NAME, 1.0, "Software stand-in for AndroidKeyStore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        }
    }

    /** The key store: it takes no stream or password; entries are key pairs with a key-only certificate. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize(): Int = entries.size
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator only")
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator only")
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator only")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the key store is not exported")
    }

    /** Makes an EC key pair under the alias of a [KeyGenParameterSpec]. */
    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            // The JVM's own EC provider makes the keys: never this one.
            val jvmProvider = Security.getProviders("KeyPairGenerator.EC").first { it.name != NAME }
            val generator = KeyPairGenerator.getInstance("EC", jvmProvider)
            generator.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            return generator.generateKeyPair().also { entries[spec.keystoreAlias] = it }
        }
    }

    /** Carries the public key only; the stand-in makes no signed certificate. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("no certificate, only a key")
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException("no certificate, only a key")
        override fun verify(key: PublicKey?, sigProvider: String?) =
            throw UnsupportedOperationException("no certificate, only a key")
        override fun toString(): String = "key-only certificate for ${key.algorithm} key"
    }
}
