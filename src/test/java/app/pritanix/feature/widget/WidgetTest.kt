package app.pritanix.feature.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.core.R
import app.pritanix.freshProcess
import app.pritanix.friendsChat
import app.pritanix.notePush
import app.pritanix.messagingService
import app.pritanix.networkUp
import app.pritanix.offMain
import kotlinx.coroutines.runBlocking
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
    fun placedWidgetTakesTheLatestNoteFollowsAPushedNewNoteAndItsLinkOpensTheWidgetEntry() {
        val service = messagingService()
        val (peer, conversationId) = rule.friendsChat(service)
        val first = peer.draw(conversationId, 0xFFCC2222.toInt())

        // The launcher places the widget and asks for its configuration.
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, DoodleWidgetReceiver::class.java)
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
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
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(use) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(use).performClick()

        // The widget's stored state holds the peer's latest note and its picture.
        fun shown(): String? {
            networkUp()
            val state = runBlocking {
                getAppWidgetState(app, PreferencesGlanceStateDefinition, GlanceAppWidgetManager(app).getGlanceIdBy(widgetId))
            }
            return state[WidgetKeys.noteId]?.takeIf { state[WidgetKeys.previewPath]?.let { java.io.File(it).isFile } == true }
        }
        rule.waitUntil(20_000) { shown() == first.first }

        // The peer draws again; the push for it moves the widget to the new note.
        val second = peer.draw(conversationId, 0xFF2244CC.toInt())
        rule.offMain { service.onMessageReceived(notePush(conversationId, second)) }
        rule.waitUntil(20_000) { shown() == second.first }

        // The widget's tap link, sent the way its PendingIntent does, opens the widget entry on that note.
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse(WidgetLinks.open(conversationId, second.first))).setPackage(app.packageName),
        )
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
    }
}
