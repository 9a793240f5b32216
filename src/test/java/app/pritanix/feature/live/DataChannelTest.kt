/*
 * Checks that two WebRtcConnection instances in one process can negotiate and then exchange bytes.
 * Offer and answer run in the required order: the offerer creates and sets its local offer, and
 * the answerer sets it as remote. The answerer then creates and sets its answer, which the offerer
 * sets as remote. Each side then listens for its first Frame signal before anything is sent. Once
 * both channels open, each side sends bytes and the test compares what arrived. BeforeClass places
 * the backend's URL in a system property that the data channels read.
 */
package app.pritanix.feature.live

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.pritanix.TestApp
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.IceServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendServer

/** Two of the app's peer connections, negotiated offer/answer, carry each other's frames. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataChannelTest {
    @Test
    fun peersDeliverEachOthersBytes() = runBlocking {
        val factory = WebRtcConnection.factory(ApplicationProvider.getApplicationContext())
        val ice = IceConfiguration(listOf(IceServer(listOf("turn:127.0.0.1:3478"), "u", "p")), Long.MAX_VALUE)
        val offerer = WebRtcConnection(factory, ice, relayOnly = false)
        val answerer = WebRtcConnection(factory, ice, relayOnly = false)
        try {
            withTimeout(10_000) {
                // checkNotNull fails if no offer could be made; each set call returns whether it
                // was accepted, so every step of the handshake is asserted.
                val offer = checkNotNull(offerer.createOffer())
                assertTrue(offerer.setLocal(offer))
                assertTrue(answerer.setRemote(offer))
                val answer = checkNotNull(answerer.createAnswer())
                assertTrue(answerer.setLocal(answer))
                assertTrue(offerer.setRemote(answer))
                // An answer with no offer standing is refused.
                assertEquals(false, offerer.setRemote(answer))

                // UNDISPATCHED runs each collector up to its first suspension at once, so both are
                // subscribed to signals before any frame is sent and neither frame can slip past
                // them.
                val toAnswerer = async(start = CoroutineStart.UNDISPATCHED) { answerer.signals.filterIsInstance<PeerSignal.Frame>().first() }
                val toOfferer = async(start = CoroutineStart.UNDISPATCHED) { offerer.signals.filterIsInstance<PeerSignal.Frame>().first() }
                // Sending waits until both channels are open on both ends.
                offerer.awaitChannelOpen()
                answerer.awaitChannelOpen()
                assertTrue(offerer.send(byteArrayOf(1, 2, 3)))
                assertTrue(answerer.send("stroke".toByteArray()))
                assertEquals(listOf<Byte>(1, 2, 3), toAnswerer.await().bytes.toList())
                assertEquals("stroke", String(toOfferer.await().bytes))
            }
        } finally {
            // Closing sits in a finally block, so both connections are released even after a
            // timeout or a failed assertion.
            offerer.close()
            answerer.close()
        }
        // A closed connection queues nothing more.
        assertEquals(false, offerer.send(byteArrayOf(4)))
    }

    companion object {
        /**
         * Set before any test so that the property is in place when the first connection is built.
         */
        @BeforeClass
        @JvmStatic
        fun backend() {
            // The stand-in's data channels reach the server's relay through this setting.
            System.setProperty(BackendServer.URL_PROPERTY, TestApp.start())
        }
    }
}
