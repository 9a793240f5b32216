package app.pritanix.domain.live

import app.pritanix.domain.error.AppResult

/**
 * Signs peer-channel handshake challenges with this device's channel-signing private key.
 */
interface PeerSigner {
    /**
     * Signs [preimage] and returns the signature, which [PeerAuthentication.verify] checks with
     * SHA256withECDSA against the device's registered public key.
     */
    suspend fun sign(preimage: ByteArray): AppResult<ByteArray>
}
