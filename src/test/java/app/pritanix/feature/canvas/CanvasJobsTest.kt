package app.pritanix.feature.canvas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.blankNoteInBobsGroup
import app.pritanix.core.R
import app.pritanix.data.outbox.OutboxWorker
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.freshProcess
import app.pritanix.idleMain
import app.pritanix.offMain
import app.pritanix.tap
import app.pritanix.text
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.Store

/** The canvas jobs as a new user does them: draw and send, fill then write and place a picture, send while the server is down. */
@RunWith(RobolectricTestRunner::class)
class CanvasJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Both tests sign a new user up in this JVM: the second starts on a fresh WorkManager and stores. */
    @After
    fun tearDown() = freshProcess()

    /** Waits for [condition], running the main looper's posted work (the sign-in Tasks answer there). */
    private fun until(timeout: Long = 20_000, condition: () -> Boolean) = rule.waitUntil(timeout) { idleMain(); condition() }

    private fun labelled(label: String) = rule.onAllNodes(hasText(label) or hasContentDescription(label))

    /** One stroke across the paper, at [y] of the screen's height. */
    private fun stroke(y: Float) = rule.onRoot().performTouchInput {
        swipe(Offset(width * 0.3f, height * y), Offset(width * 0.7f, height * (y + 0.05f)), 300)
    }

    /** Picks [argb] (red or blue) as the ink by touch: its swatch in the tool fan, then the brush in hand closes the fan. */
    private fun pickColour(argb: Int) {
        val name = text(if (argb == RED) R.string.colour_red else R.string.colour_blue)
        rule.tap(text(R.string.canvas_tools_open, text(R.string.tool_brush)))
        rule.tap(name)
        until { rule.onAllNodes(hasContentDescription(name) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        rule.tap(text(R.string.tool_brush))
        until { labelled(text(R.string.canvas_tools_open, text(R.string.tool_brush))).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A new user in a group with Bob opens a blank new note there, once it is on the server; returns the group's id. */
    private fun blankLiveNote(): String {
        val chat = rule.blankNoteInBobsGroup()
        // The new canvas starts a live note on the server once it has been open for 800 ms, before the user draws.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); note(chat) != null }
        return chat
    }

    /** A new user in a group with Bob opens it, draws a stroke in each of [colours] by touch and taps Post. */
    private fun drawAndPost(vararg colours: Int): String {
        val chat = blankLiveNote()
        colours.forEachIndexed { i, colour ->
            pickColour(colour)
            stroke(0.3f + 0.15f * i)
        }
        rule.tap(text(R.string.canvas_post))
        return chat
    }

    /**
     * Takes the last of [path] from the tool fan opened on [inHand], the tool in hand: each is tapped in turn (the wheel
     * turns to it, showing the ones beyond it), then the last again, centred, closes the fan.
     */
    private fun take(inHand: Int, vararg path: Int) {
        rule.tap(text(R.string.canvas_tools_open, text(inHand)))
        path.forEach { tool ->
            rule.tap(text(tool))
            until { rule.onAllNodes(hasContentDescription(text(tool)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.tap(text(path.last()))
        until { labelled(text(R.string.canvas_tools_open, text(path.last()))).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A tap on the paper at [y] of the screen's height. */
    private fun tapPaper(y: Float) = rule.onRoot().performTouchInput { click(Offset(width * 0.5f, height * y)) }

    private fun note(chat: String) = synchronized(Store) { Store.notes.values.singleOrNull { it.conversationId == chat } }

    /** The current revision of the server's note in [chat], as Bob's app decodes it. */
    private fun decoded(chat: String) = synchronized(Store) {
        note(chat)?.current?.let { RevisionCodec.decode(Store.blobs.getValue(it.parts.getValue("delta")))!! }
    }

    /** The colours of the strokes of the current revision of the server's note in [chat], as Bob's app decodes them. */
    private fun sent(chat: String): List<Int>? = decoded(chat)?.strokes?.map { it.colorArgb }

    /** Whether the thread shows the note's card as sending: its revision waits in the app's outbox. */
    private fun sending() = rule.onAllNodes(hasContentDescription(text(R.string.note_description_posting, ""), substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("unexpected ${m.name}") } as T

    /** One outbox pass as WorkManager runs it: the app's worker factory (HiltWorkerFactory) builds the worker. */
    private fun outboxPass(): Result {
        val factory = (rule.activity.application as Configuration.Provider).workManagerConfiguration.workerFactory
        val background = Executors.newSingleThreadExecutor()
        val parameters = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            background, Dispatchers.IO, WorkManagerTaskExecutor(background), factory, unused(), unused())
        val worker = factory.createWorker(rule.activity, OutboxWorker::class.java.name, parameters) as OutboxWorker
        return rule.offMain(30_000) { worker.doWork() }
    }

    @Test
    fun strokesInTwoColoursReachTheOtherPerson() {
        // Drawn by touch in red and blue, queued, sent by an outbox pass: Bob's app decodes revision 1 with both.
        val chat = drawAndPost(RED, BLUE)
        until { sending() }
        assertEquals(Result.success(), outboxPass())
        assertEquals(listOf(RED, BLUE), sent(chat))
    }

    @Test
    fun withFillInHandTextAndPictureStillTakeTheirPlacingTaps() {
        val chat = blankLiveNote()
        take(R.string.tool_brush, R.string.tool_airbrush, R.string.tool_fill)
        tapPaper(0.35f)
        // The fill is drawn off the main thread; undo offers it once it is on the page.
        until { rule.onAllNodes(hasContentDescription(text(R.string.common_undo)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Text, then a tap: the words start there and take what is typed.
        take(R.string.tool_fill, R.string.tool_write)
        tapPaper(0.3f)
        until { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("Hi")
        // Picture, then a tap: the picker opens and the picture picked is put down.
        take(R.string.tool_write, R.string.tool_image)
        // Taking Picture put the words down: nothing is in hand until the picture is.
        until { labelled(text(R.string.sticker_remove)).fetchSemanticsNodes().isEmpty() }
        tapPaper(0.4f)
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        val picture = File(rule.activity.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        until { labelled(text(R.string.sticker_remove)).fetchSemanticsNodes().isNotEmpty() }
        rule.tap(text(R.string.canvas_post))
        until { sending() }
        assertEquals(Result.success(), outboxPass())
        // Bob's app decodes the fill and the picture as images and the words as text.
        val stickers = decoded(chat)!!.stickers
        assertEquals(listOf("Hi"), stickers.mapNotNull { it.text?.text })
        assertEquals(2, stickers.count { it.hasImage })
    }

    @Test
    fun aNoteSentWhileTheServerIsDownStaysQueuedAndGoesWhenItIsBack() {
        // Posted, then the server goes down before the outbox sends: the pass fails and the revision stays queued.
        val chat = drawAndPost(RED)
        until { sending() }
        BackendServer.down = true
        val whileDown = outboxPass()
        BackendServer.down = false
        assertEquals(Result.retry(), whileDown)
        until { sending() }
        assertNull(sent(chat))
        // The server is back: the next pass sends it, and the card stops showing it as sending.
        assertEquals(Result.success(), outboxPass())
        assertEquals(listOf(RED), sent(chat))
        until { !sending() }
    }

    companion object {
        private const val RED = 0xFFE53935.toInt()
        private const val BLUE = 0xFF1E88E5.toInt()

        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
