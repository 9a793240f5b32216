/*
 * Signs a caller-supplied preimage with the identity private key from DeviceKeyStore using
 * SHA256withECDSA. The work runs on the injected dispatcher, and the result comes back as an
 * AppResult holding either the signature or an unknown-error failure.
 */
package app.pritanix.data.identity

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.live.PeerSigner
import java.security.GeneralSecurityException
import java.security.Signature
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * [PeerSigner] that signs with the identity private key held by [DeviceKeyStore].
 */
@Singleton
class KeystorePeerSigner @Inject constructor(
    private val keys: DeviceKeyStore,
    private val io: CoroutineDispatcher,
) : PeerSigner {

    override suspend fun sign(preimage: ByteArray): AppResult<ByteArray> =
        withContext(io) {
            try {
                // A new Signature is created for each call, so concurrent sign calls never share
                // init and update state.
                val signature = Signature.getInstance(ALGORITHM)
                signature.initSign(keys.identityPrivateKey())
                signature.update(preimage)
                // For this algorithm, sign() returns a DER-encoded ECDSA signature.
                AppResult.Success(signature.sign())
            } catch (_: GeneralSecurityException) {
                // Any signing failure is reported as an unknown error.
                AppResult.Failure(DomainError.Unknown)
            }
        }

    private companion object {
        const val ALGORITHM = "SHA256withECDSA"
    }
}
