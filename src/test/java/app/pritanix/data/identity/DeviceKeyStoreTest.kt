/*
 * Checks that the device identity key outlives a single DeviceKeyStore instance and that
 * KeystorePeerSigner signs with the private half of the published public key.
 * AndroidKeyStoreStandIn.install() runs before each test, so the keystore calls go to it.
 */
package app.pritanix.data.identity

import android.util.Base64
import app.pritanix.domain.error.AppResult
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceKeyStoreTest {
    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun identityKeyIsKeptAndSignsForThePublishedPublicKey() {
        val published = DeviceKeyStore().identityPublicKeyBase64()
        val keys = DeviceKeyStore()
        // A second instance reports the same Base64 key, which shows the key is kept rather than
        // generated per instance.
        assertEquals(published, keys.identityPublicKeyBase64())

        val preimage = "nibi".toByteArray()
        // Dispatchers.Unconfined runs the signing on the calling thread inside runBlocking.
        val signed = runBlocking { KeystorePeerSigner(keys, Dispatchers.Unconfined).sign(preimage) }
        val signature = (signed as AppResult.Success).value
        // The published string decodes to an X.509 public key; a successful SHA256withECDSA verify
        // proves the signature matches it.
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(published, Base64.NO_WRAP)))
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(preimage)
            verify(signature)
        })
    }
}
