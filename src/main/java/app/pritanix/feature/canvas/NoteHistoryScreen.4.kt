package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.rememberLocalImage
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── carousel ─────────────────────────────────────────────────────────────────

@Composable
private fun CarouselPage(
    state: NoteHistoryUiState,
    pagerState: PagerState,
    page: Int,
    entrance: Animatable<Float, AnimationVector1D>,
    pull: () -> Float,
    hideNewest: Boolean,
    onNewestBounds: (Rect) -> Unit,
    scope: CoroutineScope,
) {
    val entries = state.entries
    val entry = entries[page]
    // When the entry is not the user's own and authorName is null, the label shows only the date.
    val who = if (entry.isMine) stringResource(R.string.common_you) else entry.authorName
    val pageLabel = if (who != null) {
        stringResource(R.string.history_revision_from_by, historyTitle(entry.revision.createdAt), who)
    } else {
        stringResource(R.string.history_revision_from, historyTitle(entry.revision.createdAt))
    }
    // These labels are resolved here because stringResource is composable and cannot be called
    // inside the semantics block.
    val olderAction = stringResource(R.string.history_older)
    val newerAction = stringResource(R.string.history_newer)
    // The pager's live position: an integer while settled, fractional mid-fling.
    val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction).coerceIn(-1f, 1f)
    val distance = abs(pageOffset)
    val isFocused = page == pagerState.currentPage
    // The peeked pages scale down and fade as they slide away.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .graphicsLayer {
                // At distance 0 the card is full size and opaque. At distance 1 it is scaled to
                // 0.86 with alpha 0.55, and at 0.5 it is scaled to 0.93 with alpha 0.775.
                val fadeScale = 1f - 0.14f * distance
                // The entrance animation scales only the focused page, so the neighbouring pages
                // keep their fade scale alone.
                val introScale = if (isFocused) entrance.value else 1f
                scaleX = fadeScale * introScale
                scaleY = fadeScale * introScale
                alpha = 1f - 0.45f * distance
                if (page == 0) {
                    translationY = pull() * 0.5f // the card follows half the pull
                }
                // This check must stay after the alpha assignment above so that hiding the newest
                // card overrides its fade value.
                if (page == 0 && hideNewest) {
                    alpha = 0f
                }
            }
            .then(
                if (page == 0) {
                    // Only the newest card reports its bounds, and it does so even while
                    // hideNewest makes it invisible.
                    Modifier.onGloballyPositioned { coords -> onNewestBounds(coords.boundsInRoot()) }
                } else {
                    Modifier
                },
            )
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .semantics {
                contentDescription = pageLabel
                val actions = buildList {
                    // Index 0 is the newest entry and higher indices are older. The first and last
                    // pages therefore offer only one of the two actions.
                    if (page < entries.lastIndex) {
                        add(
                            CustomAccessibilityAction(olderAction) {
                                scope.launch { pagerState.animateScrollToPage(page + 1) }
                                // The action reports success at once, before the scroll animation
                                // finishes.
                                true
                            },
                        )
                    }
                    if (page > 0) {
                        add(
                            CustomAccessibilityAction(newerAction) {
                                scope.launch { pagerState.animateScrollToPage(page - 1) }
                                true
                            },
                        )
                    }
                }
                customActions = actions
            },
    ) {
        val path = entry.compositePath
        val bmp = rememberLocalImage(path, maxDimensionPx = 1280)
        when {
            bmp != null -> Image(
                bitmap = bmp,
                contentDescription = null, // the page's Box carries the label
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // No path yet shows a spinner; a path without a loaded image shows it isn't downloaded.
            path == null -> CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = NibiColors.mossSecondary,
            )
            else -> Text(
                stringResource(R.string.history_not_downloaded),
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
        }
        // The page's participants in the bottom corner, when the entry lists them.
        val people = entry.participants
        if (people != null) {
            Participants(
                people = people,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
            )
        }
    }
}
