package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.Profile
import app.pritanix.domain.live.SessionCanvas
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CanvasViewModelTest {
    @Before
    fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun resetDispatcher() = Dispatchers.resetMain()

    /** An implementation of [T] answering the members named in [answers]; every other call gives null. */
    private inline fun <reified T : Any> fake(vararg answers: Pair<String, Any?>): T {
        val byName = answers.toMap()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            byName[method.name]
        } as T
    }

    @Test
    fun strokesKeepTheirColourThroughUndoAndRedo() {
        val me = AppResult.Success(Profile("u1", "Ana", "d1", hasFcmToken = false))
        val flows = arrayOf(
            "getRemoteStrokes" to MutableStateFlow(SessionCanvas()),
            "getSharing" to MutableStateFlow(false),
            "getCommits" to emptyFlow<Any>(),
            "getConnectedPeers" to MutableStateFlow(emptyList<Any>()),
            "getSessionId" to MutableStateFlow<String?>(null),
            "getRoomId" to MutableStateFlow<String?>(null),
        )
        val viewModel = CanvasViewModel(
            fake(), fake("profile" to me), fake(), fake(), fake(), fake(*flows), fake(), fake(), fake(),
            fake(), fake("getUpdates" to emptyFlow<Unit>()), fake(), fake(),
        )
        viewModel.load("draft:c1", conversationId = "c1")
        val red = 0xFFE5645A.toInt()
        val blue = 0xFF2B6CB0.toInt()
        for ((colour, y) in listOf(red to 0.3f, blue to 0.6f)) {
            viewModel.selectColor(colour)
            viewModel.beginStroke(NormalizedPoint(0.2f, y))
            viewModel.extendStroke(listOf(NormalizedPoint(0.5f, y), NormalizedPoint(0.8f, y)))
            viewModel.endStroke()
        }
        fun colours() = viewModel.uiState.value.draft.pending.map { it.colorArgb }
        assertEquals(listOf(red, blue), colours())
        viewModel.undo()
        assertEquals(listOf(red), colours())
        viewModel.redo()
        assertEquals(listOf(red, blue), colours())
    }
}
