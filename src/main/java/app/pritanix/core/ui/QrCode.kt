package app.pritanix.core.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Memoised matrix for a payload — encoding happens off the main thread and only
 * re-runs when the content changes, so a screen can render a QR immediately and
 * swap it in once ready. A null payload yields a null matrix.
 */
@Composable
fun rememberQrMatrix(content: String?): QrEncoder.Matrix? =
    produceState<QrEncoder.Matrix?>(initialValue = null, content) {
        // A change of content cancels any encode still running. A null content never starts one.
        value = content?.let { withContext(Dispatchers.Default) { QrEncoder.encode(it) } }
    }.value

/**
 * Draws a QR matrix. Every dark module is added to one [Path] in a single
 * cached pass, then painted as a single fill per frame. The drawing scales
 * to whatever square size the modifier gives it.
 */
@Composable
fun QrCode(
    matrix: QrEncoder.Matrix,
    modifier: Modifier = Modifier,
    background: Color = Color.White,
    module: Color = Color.Black,
) {
    // All drawing happens in drawWithCache, so onDraw stays empty.
    Canvas(
        modifier = modifier
            .aspectRatio(1f)
            .background(background)
            .padding(12.dp) // quiet zone
            .drawWithCache {
                // Module size fills the padded square. For example, 300 px across and a 25-module
                // matrix gives 12 px per module.
                val step = size.minDimension / matrix.size
                val path = Path().apply {
                    for (y in 0 until matrix.size) {
                        for (x in 0 until matrix.size) {
                            if (matrix[x, y]) {
                                // Each square is drawn half a pixel larger than its step, so
                                // neighbouring modules overlap and no anti-aliased hairline seams
                                // show between them.
                                addRect(Rect(Offset(x * step, y * step), Size(step + 0.5f, step + 0.5f)))
                            }
                        }
                    }
                }
                // The path is rebuilt only when size or matrix changes. Each frame then does one
                // fill.
                onDrawBehind { drawPath(path, module) }
            },
        onDraw = {},
    )
}

/**
 * QR card: white rounded card with a moss border. Encoding runs off the main
 * thread on [Dispatchers.Default]; until it lands a spinner is shown, unless
 * [failed] is set, in which case a link glyph is shown instead.
 */
@Composable
fun NibiQr(
    url: String?,
    failed: Boolean,
    modifier: Modifier = Modifier,
    description: String = stringResource(R.string.common_qr_description),
) {
    val matrix = rememberQrMatrix(url)

    Box(
        modifier = modifier
            .size(240.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .border(3.dp, NibiColors.moss, RoundedCornerShape(20.dp))
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner is hidden on failure so that only the link glyph shows while no matrix
        // exists.
        AnimatedVisibility(
            visible = matrix == null && !failed,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            QrWait()
        }
        AnimatedVisibility(
            visible = matrix != null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // AnimatedVisibility keeps this content composed while it fades out, so matrix can
            // already be null here and must be checked again.
            matrix?.let { real ->
                QrCode(
                    matrix = real,
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = description },
                    background = Color.White,
                    module = Color.Black,
                )
            }
        }
        // Drawn last in the Box, so it sits on top of anything already shown.
        if (failed) {
            Icon(
                imageVector = NibiIcons.link,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = Color.Gray,
            )
        }
    }
}

@Composable
private fun QrWait() {
    CircularProgressIndicator(color = NibiColors.moss)
}

/**
 * String convenience with the loader as default placeholder. Call sites with
 * a different waiting look can pass their own `placeholder`.
 */
@Composable
fun QrCode(
    content: String,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit = { QrWait() },
) {
    // Returns early after the placeholder. Recomposition draws the code once the matrix arrives.
    val matrix = rememberQrMatrix(content) ?: run {
        placeholder()
        return
    }
    QrCode(matrix, modifier)
}
