package app.pritanix.feature.conversations

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.rememberLocalImage
import app.pritanix.domain.group.GroupLink

private fun MutableState<Boolean>.isCopied(): Boolean = value

private fun MutableState<Boolean>.setCopied(value: Boolean) {
    this.value = value
}

/**
 * Whitespace-only strings count as blank and get the fallback.
 */
private fun String.fallbackIfBlank(fallback: String): String =
    ifBlank { fallback }

private fun copyLink(
    clipboard: ClipboardManager?,
    clipLabel: String,
    link: GroupLink,
    copied: MutableState<Boolean>,
) {
    // With a null clipboard nothing is copied, but the copied flag is still set to true.
    clipboard?.setPrimaryClip(ClipData.newPlainText(clipLabel, link.url))
    copied.setCopied(true)
}

private fun shareGroupLink(context: Context, link: GroupLink) {
    shareLink(context, link.url)
}

private fun NewGroupUiState.finishWithConversation(onFinished: (String) -> Unit) {
    // onFinished runs only when a conversationId exists; otherwise nothing happens.
    conversationId?.let(onFinished)
}

@Composable
private fun GroupPicture(
    path: String,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
) {
    val avatar = rememberLocalImage(path, 512)
    // Clip comes before background so the fill is cut to the shape; in the reverse order the
    // background would paint the full square.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(NibiColors.mossDeep),
        contentAlignment = Alignment.Center,
    ) {
        // With no bitmap, the Users icon is drawn instead; for example, a 48dp picture gets a
        // 20.16dp icon.
        if (avatar != null) {
            Image(
                bitmap = avatar,
                contentDescription = stringResource(R.string.join_group_picture),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Fallback icon scaled to a fraction of the picture size
            Icon(
                NibiIcons.Users,
                contentDescription = stringResource(R.string.join_default_group_picture),
                modifier = Modifier.size(size * 0.42f),
                tint = NibiColors.moss,
            )
        }
    }
}
