package app.pritanix

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import app.pritanix.data.identity.Enrollment
import app.pritanix.data.push.LiveInviteNotifications
import app.pritanix.data.push.NibiMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.LiveInvite
import stubs.backend.Store
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The two-process live run: ONE replacement server on loopback (this JVM, which also plays the
 * push service) and TWO forked JVMs, each the app under Robolectric as one user (A and B).
 *
 *     mvn -B -q test-compile exec:exec@live
 */
object LiveTwoApps {
    @JvmStatic
    fun main(args: Array<String>) {
        val role = System.getProperty(ROLE)
        if (role != null) {
            val result = JUnitCore.runClasses(LiveAppRun::class.java)
            result.failures.forEach { println("$role: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
        val url = BackendServer.start()
        val dir = File("target/live-run").apply { deleteRecursively(); mkdirs() }
        println("LiveTwoApps: backend at $url, files in $dir")
        val apps = listOf("A", "B").map { who ->
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "-Xmx2g", "-Xss4m",
                "-Drobolectric.usePreinstrumentedJars=false", "-D${BackendServer.URL_PROPERTY}=$url",
                "-D$ROLE=$who", "-D$DIR=${dir.absolutePath}", "-cp", System.getProperty("java.class.path"),
                LiveTwoApps::class.java.name,
            ).inheritIO().start()
        }
        // The push service: hands B's app the live invite A's app sends.
        val deadline = System.currentTimeMillis() + 240_000
        while (apps.any { it.isAlive } && System.currentTimeMillis() < deadline) {
            val invite = synchronized(Store) { Store.liveInvites.values.firstOrNull() }
            if (invite != null && !File(dir, "push").exists()) {
                println("LiveTwoApps: pushing LIVE_INVITE ${invite.inviteId} to B's device")
                put(dir, "push", livePush(invite).entries.joinToString("\n") { "${it.key}=${it.value}" })
            }
            Thread.sleep(200)
        }
        val codes = apps.map { if (it.waitFor(5, TimeUnit.SECONDS)) it.exitValue() else it.destroyForcibly().let { -1 } }
        println("LiveTwoApps: A exit ${codes[0]}, B exit ${codes[1]}")
        BackendServer.stop()
        exitProcess(if (codes.all { it == 0 }) 0 else 1)
    }

    const val ROLE = "nibi.liveRole"
    const val DIR = "nibi.liveDir"
}

/** Writes [text] to [name] in [dir] in one step (the other process polls for it). */
private fun put(dir: File, name: String, text: String) {
    File(dir, "$name.tmp").apply { writeText(text) }.renameTo(File(dir, name))
}

/** The data of the LIVE_INVITE push the service sends the invitee for [invite]. */
internal fun livePush(invite: LiveInvite): Map<String, String> = mapOf(
    "eventType" to "LIVE_INVITE",
    "inviteId" to invite.inviteId,
    "conversationId" to invite.conversationId,
    "noteId" to invite.noteId,
    "roomId" to invite.roomId,
    "senderUserId" to invite.from.userId,
    "senderDisplayName" to Store.users[invite.from.userId]?.displayName.orEmpty(),
    "expiresAt" to invite.expiresAt.toString(),
)

/** Waits for [condition] while the main looper runs the app's work (a bare condition leaves it stopped). */
internal fun AndroidComposeTestRule<*, *>.await(timeoutMillis: Long, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); condition() }

/** The signed-in app user's server token and enrolled device, once the app's own session store holds it. */
internal fun AndroidComposeTestRule<*, MainActivity>.account(service: NibiMessagingService): Pair<String, Enrollment> {
    await(15_000) { runBlocking { service.session.enrollment() } != null }
    val enrollment = runBlocking { service.session.enrollment() }!!
    return BackendServer.tokenFor(enrollment.firebaseUid) to enrollment
}

/** Hands the service a data push, as the host does. */
internal fun NibiMessagingService.receive(data: Map<String, String>) =
    onMessageReceived(RemoteMessage(Bundle().apply { data.forEach(::putString) }))

/** Waits for the live-invite notification and taps it (see [restartOn]). */
internal fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.tapLiveInvite(): ActivityScenario<MainActivity> {
    val shadow = shadowOf(activity.getSystemService(NotificationManager::class.java))
    await(10_000) { shadow.allNotifications.any { it.channelId == LiveInviteNotifications.CHANNEL_ID } }
    val notification = shadow.allNotifications.first { it.channelId == LiveInviteNotifications.CHANNEL_ID }
    return restartOn(shadowOf(notification.contentIntent).savedIntent)
}

/**
 * Hands the running (singleTop) activity a new-task [intent]: its navigation restarts the task on
 * it (the back stack is then the start screen and the link's screen); the host starts what that asks for.
 */
internal fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.restartOn(intent: Intent): ActivityScenario<MainActivity> {
    val app = shadowOf(activity.application)
    activity.deliver(intent)
    var restart: Intent? = null
    await(10_000) { app.nextStartedActivity?.also { restart = it } != null }
    activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
    return ActivityScenario.launch(restart!!)
}

/** A stroke drawn across the middle of the screen (the paper when a note is open). */
internal fun AndroidComposeTestRule<*, MainActivity>.drawStroke() {
    onRoot().performTouchInput { swipe(Offset(width * 0.35f, height * 0.5f), Offset(width * 0.65f, height * 0.55f), 300) }
}

/** One app process of [LiveTwoApps]: user A or B, by the system property. */
@RunWith(RobolectricTestRunner::class)
class LiveAppRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val role = System.getProperty(LiveTwoApps.ROLE)
    private val dir = File(System.getProperty(LiveTwoApps.DIR))
    private val json = Json { ignoreUnknownKeys = true }

    private fun say(text: String) = println("$role: $text")

    private fun waitFor(what: String, condition: () -> Boolean) {
        rule.await(90_000, condition)
        say(what)
    }

    private fun take(name: String): String {
        rule.await(120_000) { File(dir, name).exists() }
        return File(dir, name).readText()
    }

    private fun call(path: String, account: Pair<String, Enrollment>, body: String) =
        OkHttpClient().newCall(
            Request.Builder().url(System.getProperty(BackendServer.URL_PROPERTY) + path)
                .header("Authorization", "Bearer ${account.first}").header("X-Device-Id", account.second.deviceId)
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { json.parseToJsonElement(it.body!!.string()).jsonObject }

    @Test
    fun run() {
        val opened: ActivityScenario<MainActivity>
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.signUp(if (role == "A") "Ann" else "Ben")
        val service = messagingService()
        val me = rule.account(service)
        say("signed up as user ${me.second.userId}, device ${me.second.deviceId}")
        val live = rule.activity.live
        if (role == "A") {
            val token = call("api/v1/invitations", me, """{"relationshipType":"FRIEND"}""")["token"]!!.jsonPrimitive.content
            put(dir, "invite", token)
            say("invite link made, token $token")
            val conversation = take("conversation")
            val note = call("api/v1/conversations/$conversation/notes", me, "{}")["noteId"]!!.jsonPrimitive.content
            opened = rule.restartOn(Intent(Intent.ACTION_VIEW, Uri.parse("nibi://note/$note")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            say("opened note $note: live started, waiting for B")
            waitFor("B joined, peers authenticated") { live.diagnostics.value.peerAuthenticated }
            rule.drawStroke()
            say("drew a stroke")
            waitFor("B's stroke is on A's canvas") { live.remoteStrokes.value.byPeer.isNotEmpty() }
            opened.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("A left the note: A's link ended") { live.links.isEmpty() }
            take("done")
        } else {
            val conversation = call("api/v1/invitations/accept", me, """{"token":"${take("invite")}"}""")["conversationId"]!!.jsonPrimitive.content
            say("accepted A's invite link: conversation $conversation")
            put(dir, "conversation", conversation)
            val push = take("push").lines().associate { it.substringBefore('=') to it.substringAfter('=') }
            service.receive(push)
            say("push handed to NibiMessagingService: ${push["eventType"]} ${push["inviteId"]}")
            opened = rule.tapLiveInvite()
            say("tapped the live-invite notification")
            waitFor("joined A's session, peers authenticated") { live.diagnostics.value.peerAuthenticated }
            waitFor("B's canvas is open on the note") { live.inEditor.value }
            waitFor("A's stroke is on B's canvas") { live.remoteStrokes.value.byPeer.isNotEmpty() }
            rule.drawStroke()
            say("drew a stroke")
            waitFor("A left: B's link to A ended") { live.links.isEmpty() }
            put(dir, "done", "")
        }
        opened.close()
    }

    companion object {
        /** The key store stand-in, before the app is created (the server runs in the parent). */
        @BeforeClass
        @JvmStatic
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }
}
