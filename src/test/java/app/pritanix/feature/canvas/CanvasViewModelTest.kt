/*
 * Drives CanvasViewModel in Robolectric over reflective fakes of its dependencies. It checks four
 * things: a touch swipe on DrawingSurface becomes one pending stroke, posting hands the draft to a
 * NewNotePoster, colours survive undo and redo, and taking a colour while erasing returns to the
 * brush at the brush's own width. The rule order matters: the host activity is registered before
 * the compose rule launches it. Each test also swaps the main dispatcher for an unconfined one and
 * restores it afterwards.
 */
package app.pritanix.feature.canvas

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.Profile
import app.pritanix.domain.live.SessionCanvas
import app.pritanix.domain.note.NewNotePost
import app.pritanix.domain.note.NewNotePoster
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CanvasViewModelTest {
    /** The compose rule hosts its content in a ComponentActivity, which the app manifest does not list. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        // Adds the activity to the shadow package manager only if it is absent. Order 0 makes this
        // run before the compose rule at order 1 starts the activity.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * With an unconfined Main, coroutines the view model launches on Main start at once in the
     * calling thread. That is why assertions made right after calls like endStroke or post can
     * read the new state.
     */
    @Before
    fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    /**
     * Puts the real Main back so the next test does not inherit this dispatcher.
     */
    @After
    fun resetDispatcher() = Dispatchers.resetMain()

    /** An implementation of [T] answering the members named in [answers]; every other call gives null. */
    private inline fun <reified T : Any> fake(vararg answers: Pair<String, Any?>): T {
        // Answers are matched by method name alone. Every overload of a name gets the same answer,
        // and toString, equals and hashCode are looked up the same way. An unnamed member returns
        // null, which fails when its return type is a primitive.
        val byName = answers.toMap()
        // The handler ignores the call's arguments, so a fake cannot tell one call from another
        // with the same name.
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            byName[method.name]
        } as T
    }

    /** A view model over fakes, loaded for a new note in conversation c1 by user u1. */
    private fun loadedViewModel(newNotes: NewNotePoster = fake()): CanvasViewModel {
        // The profile answered for the signed-in user: user u1 on device d1, the ids that the
        // strokes in the other test file also use.
        val me = AppResult.Success(Profile("u1", "Ana", "d1", hasFcmToken = false))
        // Kotlin properties reach the proxy through their JVM getters, so these keys are getter
        // names such as getSharing rather than property names.
        val flows = arrayOf(
            "getRemoteStrokes" to MutableStateFlow(SessionCanvas()),
            "getSharing" to MutableStateFlow(false),
            "getCommits" to emptyFlow<Any>(),
            "getConnectedPeers" to MutableStateFlow(emptyList<Any>()),
            "getSessionId" to MutableStateFlow<String?>(null),
            "getRoomId" to MutableStateFlow<String?>(null),
        )
        // There are thirteen constructor arguments. The second answers profile with Ana, the sixth
        // carries the flows above, the eleventh answers getUpdates with an empty flow, and the
        // last is the poster under test.
        val viewModel = CanvasViewModel(
            fake(), fake("profile" to me), fake(), fake(), fake(), fake(*flows), fake(), fake(), fake(),
            fake(), fake("getUpdates" to emptyFlow<Unit>()), fake(), newNotes,
        )
        // Loads a fresh draft keyed draft:c1 in conversation c1. The posting test checks that c1
        // reaches the poster.
        viewModel.load("draft:c1", conversationId = "c1")
        return viewModel
    }

    @Test
    fun aSwipeOnTheSurfaceBecomesOneStroke() {
        val viewModel = loadedViewModel()
        // Collecting uiState makes the surface recompose as the in-progress stroke, ink and width
        // change during the swipe.
        compose.setContent {
            val state by viewModel.uiState.collectAsState()
            DrawingSurface(
                marks = emptyList(),
                aspectRatio = state.draft.aspectRatio,
                inProgress = state.inProgress,
                inProgressColor = state.inkArgb,
                inProgressWidth = state.width,
                backgroundPath = null,
                onBegin = viewModel::beginStroke,
                onExtend = { viewModel.extendStroke(it) },
                onEnd = viewModel::endStroke,
                onCancel = viewModel::cancelStroke,
                modifier = Modifier.testTag("paper"),
            )
        }
        // A horizontal swipe across the middle of the tagged surface, from 30% to 70% of its
        // width.
        compose.onNodeWithTag("paper").performTouchInput {
            swipe(Offset(width * 0.3f, height * 0.5f), Offset(width * 0.7f, height * 0.5f))
        }
        // Lets the gesture's events and the resulting recompositions finish before the draft is
        // read.
        compose.waitForIdle()
        val strokes = viewModel.uiState.value.draft.pending
        assertEquals(1, strokes.size)
        // The x coordinate grows from the first point to the last, so the points are kept in the
        // order drawn.
        assertTrue(strokes[0].points.first().x < strokes[0].points.last().x)
    }

    @Test
    fun sendingANewNoteHandsTheDrawingToThePoster() {
        val posted = mutableListOf<Pair<String, DrawingDraft>>()
        // A recording poster: post stores the conversation id and draft, attempts stays empty, and
        // dismiss does nothing.
        val poster = object : NewNotePoster {
            override val attempts = MutableStateFlow(emptyMap<String, NewNotePost>())
            override fun post(draftKey: String, conversationId: String, draft: DrawingDraft, backgroundPath: String?) {
                posted += conversationId to draft
            }
            override fun dismiss(draftKey: String) {}
        }
        val viewModel = loadedViewModel(poster)
        // The stroke is built through the view model's own calls with no UI: one begin point, one
        // extension, then the end.
        viewModel.beginStroke(NormalizedPoint(0.2f, 0.2f))
        viewModel.extendStroke(listOf(NormalizedPoint(0.6f, 0.4f)))
        viewModel.endStroke()
        viewModel.post()
        assertEquals("c1", posted.single().first)
        assertEquals(1, posted.single().second.pending.size)
        // After this test's single post, the view model's post generation reads 1.
        assertEquals(1, viewModel.uiState.value.postGeneration)
    }

    @Test
    fun strokesKeepTheirColourThroughUndoAndRedo() {
        val viewModel = loadedViewModel()
        val red = 0xFFE5645A.toInt()
        val blue = 0xFF2B6CB0.toInt()
        // Red is drawn at 30% of the height and blue at 60%, each stroke with three points and its
        // own selected colour.
        for ((colour, y) in listOf(red to 0.3f, blue to 0.6f)) {
            viewModel.selectColor(colour)
            viewModel.beginStroke(NormalizedPoint(0.2f, y))
            viewModel.extendStroke(listOf(NormalizedPoint(0.5f, y), NormalizedPoint(0.8f, y)))
            viewModel.endStroke()
        }
        fun colours() = viewModel.uiState.value.draft.pending.map { it.colorArgb }
        assertEquals(listOf(red, blue), colours())
        // Undo takes off the last stroke, the blue one; redo brings it back still blue.
        viewModel.undo()
        assertEquals(listOf(red), colours())
        viewModel.redo()
        assertEquals(listOf(red, blue), colours())
    }

    @Test
    fun pickingAColourWhileErasingTakesUpTheBrushAtItsOwnWidth() {
        val viewModel = loadedViewModel()
        viewModel.selectTool(Tool.BRUSH)
        viewModel.selectWidth(0.02f)
        viewModel.selectTool(Tool.ERASER)
        viewModel.selectWidth(0.2f)
        // Picking a colour with the eraser in hand switches to the brush, and the width shown
        // becomes the brush's 0.02 again.
        viewModel.selectColor(0xFFE5645A.toInt())
        assertEquals(Tool.BRUSH, viewModel.uiState.value.tool)
        assertEquals(0.02f, viewModel.uiState.value.width)
        // The eraser kept its own width for when it is taken again.
        viewModel.selectTool(Tool.ERASER)
        assertEquals(0.2f, viewModel.uiState.value.width)
    }
}
