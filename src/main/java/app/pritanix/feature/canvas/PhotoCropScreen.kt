/*
 * Lets the user frame a photo for a card: a downsampled preview is decoded off the main thread,
 * and pinch and drag gestures move a crop window of the card's aspect ratio over it. Zoom and
 * centre live in state keyed to the photo id, and each recomposition turns them into a PhotoCrop
 * through PhotoCrop.framing. That one crop both places the photo on the canvas and is the value
 * Done passes to onConfirm. Gestures read the current framing to turn screen pans into
 * crop-fraction moves, then store the clamped centre. While busy, back, close, cancel and the
 * confirm button are all gated.
 */
package app.pritanix.feature.canvas

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.photo.CanvasPhoto
import app.pritanix.domain.photo.PhotoCrop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/** Longest side the preview is decoded down to, for on-screen framing only — never what gets cropped. */
private const val PREVIEW_SIDE_PX = 1_600

/**
 * Free photo framing: pinch and drag move a crop window over the photo, and
 * Done hands the framed [PhotoCrop] to [onConfirm].
 *
 * The crop window has the card's own shape, so what is being framed is what
 * the card will show.
 *
 * @param aspect the card's own shape.
 */
@Composable
fun PhotoCropScreen(
    photo: CanvasPhoto,
    path: String?,
    onConfirm: (PhotoCrop) -> Unit,
    onCancel: () -> Unit,
    cancelDescription: String,
    busy: Boolean,
    error: String?,
    modifier: Modifier = Modifier,
    aspect: CanvasAspectRatio = CanvasAspectRatio.DEFAULT,
) {
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val framingDescription = stringResource(app.pritanix.core.R.string.crop_description)
    // Plain state keyed to the photo; every change is clamped by PhotoCrop.framing.
    var zoom by remember(photo.photoId) { mutableFloatStateOf(1f) }
    var centreX by remember(photo.photoId) { mutableFloatStateOf(0.5f) }
    var centreY by remember(photo.photoId) { mutableFloatStateOf(0.5f) }
    // Recomputed on every recomposition and read by both the Canvas and the confirm lambda, so
    // what Done sends is exactly what is drawn.
    val crop = PhotoCrop.framing(photo.widthPx, photo.heightPx, zoom, centreX, centreY, aspect)
    // Null until decoding finishes, or if it fails; the canvas then draws only the dimming, the
    // grid and the border.
    val image = rememberPreview(path)

    // While busy, this handler stops intercepting back presses, so they are not routed to
    // onCancel.
    BackHandler(enabled = !busy, onBack = onCancel)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(NibiColors.background),
    ) {
        CanvasTopBand(onClose = { if (!busy) onCancel() })
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            val density = LocalDensity.current
            val areaWidth = with(density) { maxWidth.toPx() }
            val areaHeight = with(density) { maxHeight.toPx() }
            // Fit the card's shape into the available area; the card is what we show.
            val cardRatio = aspect.width.toFloat() / aspect.height
            // Fit by whichever side runs out first: with a 1000×800 area and a 4:5 card, min(1000,
            // 800×0.8) gives 640, and the height comes to 800; with 16:9 the width is 1000 and the
            // height 562.5.
            val cardWidth = min(areaWidth, areaHeight * cardRatio)
            val cardHeight = cardWidth / cardRatio
            // The window is centred in the padded area and shares its pixel space with the
            // fillMaxSize Canvas, so both the drawing and the gestures can use these coordinates.
            val window = Rect(
                Offset((areaWidth - cardWidth) / 2f, (areaHeight - cardHeight) / 2f),
                Size(cardWidth, cardHeight),
            )
            // Gestures work in crop-fraction space; pans are scaled by the photo's on-screen size.
            val key = photo.photoId
            val frameModifier = Modifier
                .fillMaxSize()
                .pointerInput(key, cardWidth) {
                    detectTransformGestures { _, pan, gestureZoom, _ ->
                        val before = PhotoCrop.framing(photo.widthPx, photo.heightPx, zoom, centreX, centreY, aspect)
                        // On-screen size of the whole photo, which is the card size divided by the
                        // fraction of the photo it shows; with a 640px card showing half the
                        // width, the photo is 1280px wide, and a 64px pan moves the centre by
                        // 0.05.
                        val photoWidth = cardWidth / (before.right - before.left)
                        val photoHeight = cardHeight / (before.bottom - before.top)
                        // Zoom is clamped to 1–5 before framing, so the crop never shows more of
                        // the photo than zoom 1 allows.
                        zoom = (zoom * gestureZoom).coerceIn(1f, 5f)
                        // Subtracting the pan moves the window against the finger, so the photo
                        // appears to follow the drag; framing then clamps the requested centre.
                        val moved = PhotoCrop.framing(
                            photo.widthPx,
                            photo.heightPx,
                            zoom,
                            centreX - pan.x / photoWidth,
                            centreY - pan.y / photoHeight,
                            aspect,
                        )
                        // Storing the clamped crop's midpoint, not the requested centre, keeps the
                        // state at the edge, so a reverse drag responds at once instead of first
                        // undoing overshoot.
                        centreX = (moved.left + moved.right) / 2f
                        centreY = (moved.top + moved.bottom) / 2f
                    }
                }
                .semantics { contentDescription = framingDescription }
            Canvas(modifier = frameModifier) {
                // Same scale as in the gesture handler, so the crop's region of the photo exactly
                // fills the window.
                val photoWidth = window.width / (crop.right - crop.left)
                val photoHeight = window.height / (crop.bottom - crop.top)
                // Shifts the photo so its crop.left fraction lands on window.left; with crop.left
                // 0.25, a 1280px photo and window.left 0, origin.x is -320.
                val origin = Offset(
                    window.left - crop.left * photoWidth,
                    window.top - crop.top * photoHeight,
                )
                if (image != null) {
                    // dstSize scales the preview to the photo's full on-screen size, whatever
                    // sample factor it was decoded with; positions and sizes are truncated to
                    // whole pixels.
                    drawImage(
                        image = image,
                        dstOffset = IntOffset(origin.x.toInt(), origin.y.toInt()),
                        dstSize = IntSize(photoWidth.toInt(), photoHeight.toInt()),
                    )
                }
                // Dim everything outside the frame.
                withTransform({ clipRect(window.left, window.top, window.right, window.bottom, ClipOp.Difference) }) {
                    drawRect(NibiColors.background.copy(alpha = 0.72f))
                }
                val grid = Color.White.copy(alpha = 0.35f)
                // Draws lines at one and two thirds of the window on each axis, which gives a
                // rule-of-thirds grid.
                for (third in 1..2) {
                    val x = window.left + window.width * third / 3f
                    val y = window.top + window.height * third / 3f
                    drawLine(grid, Offset(x, window.top), Offset(x, window.bottom), strokeWidth = 1.dp.toPx())
                    drawLine(grid, Offset(window.left, y), Offset(window.right, y), strokeWidth = 1.dp.toPx())
                }
                drawRect(Color.White, topLeft = window.topLeft, size = window.size, style = Stroke(2.dp.toPx()))
            }
            // Drawn after the Canvas, so the error pill sits on top of the frame at the top
            // centre.
            if (error != null) {
                Text(
                    text = error,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .clip(CircleShape)
                        .background(NibiColors.surface.copy(alpha = 0.94f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = NibiColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(NibiColors.backgroundSecondary)
                .navigationBarsPadding()
                .height(bottomBandHeight),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable(enabled = !busy, role = Role.Button, onClick = onCancel)
                        .semantics { contentDescription = cancelDescription },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        NibiIcons.rotateCcw,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = NibiColors.moss,
                    )
                }
                Box(modifier = Modifier.width(40.dp))
                // The lambda captures crop from this composition, which is the framing currently
                // on screen.
                ConfirmButton(
                    busy = busy,
                    onClick = { onConfirm(crop) },
                )
                Box(modifier = Modifier.width(88.dp))
            }
        }
    }
}

/**
 * The decode runs on the IO dispatcher and restarts when path changes; a null path, any exception
 * or a failed decode all yield null.
 */
@Composable
private fun rememberPreview(path: String?): ImageBitmap? =
    produceState<ImageBitmap?>(initialValue = null, path) {
        value = path?.let { file ->
            withContext(Dispatchers.IO) {
                runCatching {
                    // This first pass reads only the dimensions and allocates no pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file, bounds)
                    var factor = 1
                    // Doubles the factor while halving the longest side again would still leave at
                    // least PREVIEW_SIDE_PX; a 6000px side stops at factor 2, since 6000/4 is
                    // 1500, which gives a 3000px preview. If the file cannot be read, the bounds
                    // stay -1, the loop is skipped, and the decode below returns null.
                    while (max(bounds.outWidth, bounds.outHeight) / (factor * 2) >= PREVIEW_SIDE_PX) factor *= 2
                    // inSampleSize is always a power of two here, so the decoder subsamples by
                    // exactly that factor on each side.
                    BitmapFactory.decodeFile(file, BitmapFactory.Options().apply { inSampleSize = factor })
                        ?.asImageBitmap()
                }.getOrNull()
            }
        }
    }.value
