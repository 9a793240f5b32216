package app.pritanix.feature.live

import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.domain.live.PeerAuthentication
import app.pritanix.domain.live.PeerChallenge
import app.pritanix.domain.live.PeerRejection
import app.pritanix.feature.live.wire.AuthResponseDto
import app.pritanix.feature.live.wire.EnvelopeDto
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.webrtc.PeerConnectionFactory
import stubs.backend.BackendServer

/** Two live transport ends over the replacement server's byte relay, as two devices would use them. */
class LiveTransportTest {
    private lateinit var a: WebRtcConnection
    private lateinit var b: WebRtcConnection

    @Before
    fun connect() = runBlocking {
        System.setProperty("nibi.apiBaseUrl", BackendServer.start())
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions())
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val ice = IceConfiguration(emptyList(), System.currentTimeMillis() + 600_000L)
        a = WebRtcConnection(factory, ice, relayOnly = false)
        b = WebRtcConnection(factory, ice, relayOnly = false)
        val offer = a.createOffer()!!
        a.setLocal(offer)
        b.setRemote(offer)
        val answer = b.createAnswer()!!
        b.setLocal(answer)
        a.setRemote(answer)
        withTimeout(10_000L) {
            a.awaitChannelOpen()
            b.awaitChannelOpen()
        }
    }

    @After
    fun close() {
        a.close()
        b.close()
        BackendServer.stop()
        System.clearProperty("nibi.apiBaseUrl")
    }

    /** Sends [envelope] from A and returns what B decodes from the frame it receives. */
    private fun relay(envelope: EnvelopeDto): EnvelopeDto = runBlocking {
        val received = async(start = CoroutineStart.UNDISPATCHED) { b.signals.filterIsInstance<PeerSignal.Frame>().first() }
        a.send(LiveProtocol.encode(envelope))
        LiveProtocol.decode(withTimeout(10_000L) { received.await() }.bytes)!!
    }

    private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun sign(key: KeyPair, challenge: PeerChallenge): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(key.private)
            update(challenge.preimage())
            sign()
        }

    @Test
    fun strokeDrawnOnOneEndArrivesOnTheOther() {
        val begin = LiveStrokeOperation.Begin("s1", Tool.PEN, 0xFF112233.toInt(), 4f, listOf(NormalizedPoint(0.25f, 0.5f)))
        val envelope = StrokeCodec.encode(EnvelopeDto(sessionId = "live-1", senderUserId = "ua", senderDeviceId = "da"), begin)

        val received = relay(envelope)

        assertEquals(begin, StrokeCodec.decode(received))
        assertEquals("da", received.senderDeviceId)
    }

    @Test
    fun challengeAnsweredWithAnotherKeyIsRefused() {
        val registered = keyPair()
        val challenge = PeerChallenge("live-1", "db", "da", ByteArray(32) { it.toByte() }, System.currentTimeMillis() + 60_000L)
        val spki = Base64.getEncoder().encodeToString(registered.public.encoded)
        fun verify(signature: ByteArray) =
            PeerAuthentication.verify(challenge, signature, spki, System.currentTimeMillis(), PeerAuthentication.NonceLedger())

        val forged = relay(EnvelopeDto(authResponse = AuthResponseDto(signature = sign(keyPair(), challenge))))
        val honest = relay(EnvelopeDto(authResponse = AuthResponseDto(signature = sign(registered, challenge))))

        assertEquals(PeerRejection.INVALID_SIGNATURE, verify(forged.authResponse!!.signature))
        assertNull(verify(honest.authResponse!!.signature))
    }
}
