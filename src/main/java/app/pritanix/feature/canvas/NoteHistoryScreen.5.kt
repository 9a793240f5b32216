package app.pritanix.feature.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.rememberLocalImage
import kotlin.math.min

@Composable
private fun Participants(
    people: List<HistoryParticipant>,
    modifier: Modifier = Modifier,
) {
    val label = stringResource(R.string.history_drawn_by, people.joinToString { it.displayName })
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = label },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only four avatars are drawn, each shifted 8dp further left than the last so they
        // overlap, but the spoken label above still names every participant.
        people.take(4).forEachIndexed { index, person ->
            NibiAvatar(
                name = person.displayName,
                modifier = if (index == 0) Modifier else Modifier.offset(x = (-8 * index).dp),
                avatarBitmap = rememberLocalImage(person.avatarPath, targetSize = 96),
                size = 28.dp,
                onAvatarColor = Color.White,
            )
        }
    }
}

@Composable
private fun PageDots(count: Int, current: Int) {
    // At most five dots, kept centred on the current page where possible.
    val windowSize = 5
    // Start the five-dot window two before current, clamped so it never runs past the end: count
    // 10, current 8 gives 6, clamped to 5, showing dots 5 to 9. With fewer than five pages the
    // upper bound is 0, so the window starts at 0.
    val safeStart = (current - (windowSize / 2)).coerceIn(0, (count - windowSize).coerceAtLeast(0))
    val safeEnd = min(count, safeStart + windowSize)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small dot marks pages hidden before the window; the one after the loop marks pages
        // hidden after it.
        if (safeStart > 0) MoreDot()
        for (index in safeStart until safeEnd) {
            val size = if (index == current) 12.dp else 9.dp
            Box(
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .size(size)
                    .clip(CircleShape)
                    .background(if (index == current) NibiColors.textPrimary else NibiColors.textMuted),
            )
        }
        if (safeEnd < count) MoreDot()
    }
}

@Composable
private fun MoreDot() {
    Box(
        modifier = Modifier
            .padding(horizontal = 6.dp)
            .size(5.dp)
            .clip(CircleShape)
            .background(NibiColors.textMuted),
    )
}
