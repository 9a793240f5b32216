package app.pritanix.feature.conversations

import androidx.compose.foundation.pager.PagerState

/** Scrolls the gallery's tile pager to [toPage]. */
private suspend fun galleryScrollToPage(pagerState: PagerState, toPage: Int) {
    // Suspends while the animation runs, so the caller resumes only once the scroll has ended.
    pagerState.animateScrollToPage(toPage)
}
