/*
 * Tests the home-screen widget end to end. A peer from friendsChat draws a note. The test installs
 * and binds the widget provider in the shadow AppWidgetManager, broadcasts an update for the bound
 * id and confirms the choice in WidgetConfigurationActivity. Then, on each poll, it finds the
 * picture in the placed widget's view by content description and reads the bitmap's centre pixel.
 * That pixel must first equal the peer's colour, then change to the second colour after a note
 * push. Last, it clicks the picture's parent, catches the started intent carrying the note's link
 * and relaunches MainActivity until the entry's edit text appears.
 */
package app.pritanix.feature.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.core.R
import app.pritanix.freshProcess
import app.pritanix.friendsChat
import app.pritanix.notePush
import app.pritanix.messagingService
import app.pritanix.networkUp
import app.pritanix.offMain
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The home-screen widget and the note push, with the other person acting through the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = rule.activity.application

    @After
    fun tearDown() = freshProcess()

    @Test
    fun placedWidgetRendersTheLatestNoteRerendersAfterAPushAndItsTapOpensTheWidgetEntry() {
        val service = messagingService()
        val (peer, conversationId) = rule.friendsChat(service)
        // The peer's first note; its colour is what the widget must show once it is configured.
        peer.draw(conversationId, RED)

        // The launcher places the widget and asks for its configuration.
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, DoodleWidgetReceiver::class.java)
        // The provider has to be installed in the shadow manager before the widget id can be bound
        // to it.
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        // The same id is bound, sent in the update broadcast, handed to the configuration screen
        // and read back through getViewFor, so all four steps must agree on it.
        val widgetId = 41
        shadowOf(manager).bindAppWidgetId(widgetId, provider)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)),
        )
        networkUp()
        ActivityScenario.launch<WidgetConfigurationActivity>(
            Intent(app, WidgetConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
        )
        val use = app.getString(R.string.widget_config_use)
        // The button is awaited both present and enabled, so the click is not made on a node that
        // is still disabled.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(use) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(use).performClick()

        // The widget renders the peer's latest note: its picture in the placed widget's view.
        val drawing = app.getString(R.string.widget_latest_drawing)
        fun picture(): ImageView? {
            networkUp()
            // Advancing the main looper by 200 ms lets posted widget updates run before the view
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val found = ArrayList<View>()
            // getViewFor gives null until the widget has a view, so found stays empty, picture()
            // returns null and the wait simply retries.
            shadowOf(manager).getViewFor(widgetId)?.findViewsWithText(found, drawing, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            return found.firstOrNull() as ImageView?
        }
        // For a 100x100 bitmap this samples (50, 50); a missing picture or non-bitmap drawable
        // yields null, which never equals a colour.
        fun shown() = (picture()?.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
        rule.waitUntil(20_000) { shown() == RED }

        // The peer draws again; the push for it re-renders the widget with the new note.
        val second = peer.draw(conversationId, BLUE)
        rule.offMain { service.onMessageReceived(notePush(conversationId, second)) }
        rule.waitUntil(20_000) { shown() == BLUE }

        // A tap on the rendered picture (Glance puts it on the picture's box) opens the widget
        // entry on that note.
        val link = WidgetLinks.open(conversationId, second.first)
        // Pulls started intents until the shadow's queue runs dry or one carries the link; intents
        // pulled before the match are consumed and lost.
        fun startedLink() = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.dataString == link }
        (picture()!!.parent as View).performClick()
        val tapped = checkNotNull(startedLink()) { "the tap started no $link" }
        // The link asks for a new task, so Navigation starts the task anew with it.
        ActivityScenario.launch<MainActivity>(tapped.setPackage(app.packageName))
        var restart: Intent? = null
        // The launch above is expected to start the link again; that restarted intent is captured
        // and launched in turn.
        rule.waitUntil(15_000) { startedLink()?.also { restart = it } != null }
        ActivityScenario.launch<MainActivity>(restart)
        val edit = app.getString(R.string.widget_entry_edit)
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(edit)).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
            freshProcess()
        }

        /**
         * getPixel returns an ARGB Int; this hex literal exceeds Int range, so it is a Long and
         * toInt keeps its low 32 bits.
         */
        private const val RED = 0xFFCC2222.toInt()
        private const val BLUE = 0xFF2244CC.toInt()
    }
}
