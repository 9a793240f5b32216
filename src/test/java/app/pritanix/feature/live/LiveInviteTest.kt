/*
 * Runs the app, signed in as one user, against a second device driven through LiveServer with a
 * real LiveSessionController. In the first test the other device starts a live note and the
 * backend records an invite for the app's device. That invite is turned into a push, fed to the
 * messaging service, and joined by tapping the notification; then both sides authenticate and a
 * stroke crosses. In the second test the app starts the live note and invites the other device,
 * which answers. Going back from the note must then empty both controllers' links. Invites are
 * found by reading the backend's Store directly.
 */
package app.pritanix.feature.live

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.pritanix.FreshInstall
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.account
import app.pritanix.await
import app.pritanix.awaitText
import app.pritanix.core.R
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.livePush
import app.pritanix.messagingService
import app.pritanix.receive
import app.pritanix.serverUser
import app.pritanix.signUp
import app.pritanix.tap
import app.pritanix.tapLiveInvite
import app.pritanix.text
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Store

@RunWith(RobolectricTestRunner::class)
class LiveInviteTest {
    @get:Rule(order = 0)
    val fresh = FreshInstall()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun liveInvitePushReachesTheAppWhichJoinsFromTheNotification() {
        // Granting notification permission lets the push post the notification that tapLiveInvite
        // taps.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.signUp("Bea")
        val service = messagingService()
        // Yields the app user's bearer token and enrolled device, so the test can accept the
        // invitation as that user over HTTP.
        val (token, bea) = rule.account(service)
        // Alice, the other person, befriends Bea and opens a new note live; nobody joins, so she invites Bea.
        val server = LiveServer(TestApp.start())
        val alice = server.enroll("alice")
        val link = server.call("POST", "api/v1/invitations", alice.token, alice.deviceId, """{"relationshipType":"FRIEND"}""")["token"]!!.jsonPrimitive.content
        // Accepting the other device's friend invitation as the app user makes the conversation
        // shared by both.
        val conversation = server.call("POST", "api/v1/invitations/accept", token, bea.deviceId, """{"token":"$link"}""")["conversationId"]!!.jsonPrimitive.content
        val note = server.call("POST", "api/v1/conversations/$conversation/notes", alice.token, alice.deviceId, "{}")["noteId"]!!.jsonPrimitive.content
        val a = server.controller(alice)
        // viewing comes before ensure, as in LiveSessionTest; with nobody else on the note, ensure
        // leads to an invite.
        a.viewing(conversation, note)
        a.ensure(conversation, note, alice.userId, alice.deviceId, alice.userId)
        // Polls until the backend holds an invite addressed to the app's device.
        rule.await(20_000) { Store.liveInvites.values.any { it.to.deviceId == bea.deviceId } }

        // The stored invite is built into a push payload and delivered as the service would
        // receive it.
        service.receive(livePush(Store.liveInvites.values.first { it.to.deviceId == bea.deviceId }))
        val b = rule.activity.live
        // use closes whatever tapLiveInvite returns once the block ends, even if an await fails.
        rule.tapLiveInvite().use {
            rule.await(30_000) { a.diagnostics.value.peerAuthenticated && b.diagnostics.value.peerAuthenticated }
            a.sendStroke(LiveStrokeOperation.Begin("s1", Tool.PEN, -1, 4f, listOf(NormalizedPoint(0.5f, 0.5f))))
            // remoteStrokes.byPeer is keyed by the sending device's id, so an entry appears once
            // the stroke arrives from the other device.
            rule.await(10_000) { b.remoteStrokes.value.byPeer[alice.deviceId] != null }
        }
    }

    @Test
    fun backFromANewLiveNoteEndsTheLinkOnBothDevices() {
        val email = rule.signUp("Bea")
        rule.awaitText(text(R.string.home_empty_title))
        // Alice puts Bea in her group; Bea opens a blank new note there, which her canvas starts live.
        val server = LiveServer(TestApp.start())
        val alice = server.enroll("alice")
        val group = server.call("POST", "api/v1/conversations", alice.token, alice.deviceId, """{"name":"Sketches"}""")["conversationId"]!!.jsonPrimitive.content
        // Adds the app user to the group by the server's userId, looked up from the email they
        // signed up with.
        server.call("POST", "api/v1/conversations/$group/members", alice.token, alice.deviceId, """{"userId":"${serverUser(email).userId}"}""")
        // A conversation deep link opens the group in the running activity.
        rule.runOnUiThread { rule.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("nibi://conversation/$group"))) }
        rule.tap(text(R.string.conversation_new_note))
        rule.tap(text(R.string.new_note_blank))
        // Nobody else is there, so Bea's app invites Alice's device, whose app answers.
        rule.await(20_000) { Store.liveInvites.values.any { it.to.deviceId == alice.deviceId } }
        val invite = Store.liveInvites.values.first { it.to.deviceId == alice.deviceId }
        val a = server.controller(alice).apply { viewing(group, invite.noteId) }
        // The cast throws ClassCastException, failing the test here, if bootstrap did not succeed.
        val bootstrap = runBlocking { a.invites.bootstrap(invite.inviteId) } as AppResult.Success
        assertTrue(runBlocking { a.answerInvite(bootstrap.value, alice.userId, alice.deviceId, relayOnly = false) })
        val b = rule.activity.live
        rule.await(30_000) { a.diagnostics.value.peerAuthenticated && b.diagnostics.value.peerAuthenticated }

        // Going back leaves the live note; the end of the link must then reach the other
        // controller as well.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.await(15_000) { a.links.isEmpty() && b.links.isEmpty() }
    }

    /** Bea stays signed in with the sign-in stand-in (one per JVM) unless she signs out. */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Runs once before any test in the class, so both tests share one backend.
            TestApp.start()
        }
    }
}
