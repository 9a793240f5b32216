/*
 * Suspends while the pager animates to the page just before page.
 */
package app.pritanix.feature.canvas

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState: PagerState, page: Int): Unit =
    pagerState.animateScrollToPage(page - 1)
