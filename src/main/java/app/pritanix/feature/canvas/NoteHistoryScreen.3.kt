package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/**
 * Screen readers announce removeLabel for this element.
 */
fun SemanticsPropertyReceiver.setRemoveDescription(removeLabel: String) {
    contentDescription = removeLabel
}

/**
 * Lets screen readers jump to this element by heading navigation.
 */
fun SemanticsPropertyReceiver.setHeadingRole() {
    heading()
}

/**
 * Horizontally swipeable carousel of history pages. Peeks one neighbor on each side.
 */
@Composable
private fun Carousel(state: NoteHistoryUiState, pagerState: PagerState,
                     pull: () -> Float, modifier: Modifier = Modifier,
                     hideNewest: Boolean = false,
                     onNewestBounds: (Rect) -> Unit = {}) {
    // One scope is shared by every page, so coroutines launched from a page keep running until the
    // carousel leaves composition, even after that page scrolls away.
    val scope = rememberCoroutineScope()
    // Entrance animation from 90% to 100%, run once when the carousel enters composition.
    val entrance = remember { Animatable(0.9f) }
    // Keyed on Unit, so recomposition never restarts it. Leaving and re-entering composition also
    // resets the remembered Animatable, so the entrance replays from 0.9.
    LaunchedEffect(Unit) { entrance.animateTo(1f, tween(250)) }
    HorizontalPager(
        state = pagerState,
        modifier = modifier.fillMaxWidth(),
        // 44dp padding each side leaves a sliver of each neighbor page visible.
        contentPadding = PaddingValues(horizontal = 44.dp),
        pageSpacing = 8.dp,
        // Pages anchor to the top.
        verticalAlignment = Alignment.Top,
    ) { page -> CarouselPage(state, pagerState, entrance, pull, hideNewest, onNewestBounds, scope, this, page) }
}
