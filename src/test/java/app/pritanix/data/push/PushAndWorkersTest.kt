/*
 * Runs MainActivity under a Compose rule against the test backend, checking the note push path and
 * every background worker end to end. The backend starts once for the class, and freshProcess
 * resets state before the first test and after each one. Helpers from the app package build a peer
 * with a shared conversation, build push payloads and run calls off the main thread. Both tests
 * read the peer's note back from the service's note cache to prove that a sync fetched it.
 */
package app.pritanix.data.push

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.pritanix.MainActivity
import app.pritanix.NibiApplication
import app.pritanix.TestApp
import app.pritanix.data.outbox.OutboxWorker
import app.pritanix.domain.error.AppResult
import app.pritanix.freshProcess
import app.pritanix.friendsChat
import app.pritanix.messagingService
import app.pritanix.networkUp
import app.pritanix.notePush
import app.pritanix.offMain
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Note pushes handed to the messaging service the way the host does, and the app's workers. */
@RunWith(RobolectricTestRunner::class)
class PushAndWorkersTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = freshProcess()

    @Test
    fun notePushInTheBackgroundPostsItsNotificationAndSyncsTheNote() {
        val app = rule.activity.application
        // POST_NOTIFICATIONS is a runtime permission on recent Android versions, so it is granted
        // before the service tries to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = messagingService()
        val (peer, conversationId) = rule.friendsChat(service)
        // draw returns the note id as first and its revision id as second, which is how the
        // assertions below read it.
        val note = peer.draw(conversationId, 0xFF22AA44.toInt())

        // The user leaves the app: the process drops out of the foreground.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Lets main-looper work queued by the lifecycle change run before the push is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.offMain { service.onMessageReceived(notePush(conversationId, note)) }

        // single() fails if no notification was posted or if more than one was.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Pia", posted.extras.getCharSequence("android.title").toString())
        val synced = rule.offMain { service.notes.cachedNote(note.first) }
        // The cached note's current revision must be the one the peer drew, which shows the push
        // triggered a sync.
        assertEquals(note.second, (synced as AppResult.Success).value?.currentRevisionId)
    }

    @Test
    fun eachWorkerRunsToSuccessThroughTheAppsWorkManager() {
        val service = messagingService()
        val (peer, conversationId) = rule.friendsChat(service)
        val note = peer.draw(conversationId, 0xFF22AA44.toInt())
        val app = rule.activity.application as NibiApplication

        // Each call enqueues one unique work, and the names listed below are the unique names the
        // assertion expects, built from the user, note and conversation ids.
        app.outboxScheduler.get().scheduleSend()
        service.pushTokenScheduler.scheduleSync()
        service.profileRefresh.refresh(peer.userId)
        service.pushSync.schedule(NoteEvent.from(notePush(conversationId, note).data)!!)
        service.widgetRefresh.refresh(conversationId)
        service.groupAccessRevoked.schedule(conversationId)
        val works = listOf(
            OutboxWorker.WORK_NAME, PushTokenWorker.WORK_NAME, "profile-refresh-${peer.userId}",
            "note-push-sync-${note.first}", "widget-refresh-$conversationId", "group-access-revoked-$conversationId",
        )
        val manager = WorkManager.getInstance(app)
        // Each pass marks the network as up and idles the main looper so constraints and callbacks
        // can advance. The wait ends when every name has at least one work info and all of them
        // have SUCCEEDED, or fails after 30 seconds.
        rule.waitUntil(30_000) {
            networkUp()
            shadowOf(Looper.getMainLooper()).idle()
            works.all { name -> manager.getWorkInfosForUniqueWork(name).get().let { infos -> infos.isNotEmpty() && infos.all { it.state == WorkInfo.State.SUCCEEDED } } }
        }
        // The note push sync fetched the pushed note.
        val synced = rule.offMain { service.notes.cachedNote(note.first) }
        assertEquals(note.second, (synced as AppResult.Success).value?.currentRevisionId)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Starts the backend once for the whole class, before the first test's process reset.
            TestApp.start()
            freshProcess()
        }
    }
}
