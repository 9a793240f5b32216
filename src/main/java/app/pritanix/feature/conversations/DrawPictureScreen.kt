/*
 * Lets the user draw on a square white sheet and saves the drawing as a PNG file. Each stroke
 * stores its points divided by the sheet's side, so they fall between 0 and 1. That lets the same
 * list be drawn on screen at any pixel size and redrawn by renderPicture onto a fixed-size bitmap.
 * Taps and finished drags are added to one state list, while a drag still in progress is kept
 * apart in `current`. The Use button renders the list into the cache directory and passes the file
 * URI to onUse.
 */
package app.pritanix.feature.conversations

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Path as AndroidPath
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.domain.drawing.BuiltInPalettes
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Drawing screen: strokes on a white square sheet, rendered into a cached PNG whose file URI
 * is handed to [onUse].
 */

private val PictureWidths = listOf(0.012f, 0.03f, 0.07f)

@Composable
fun DrawPictureScreen(onUse: (String) -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier) {
  val context = LocalContext.current
  // Finished strokes in the order they were drawn; undo removes the last one, and both the screen
  // and the PNG paint them in this order.
  val strokes = remember { mutableStateListOf<PictureStroke>() }
  // The drag still in progress. It is drawn on top of the finished strokes but joins them only on
  // drag end, so a cancelled drag leaves nothing behind.
  var current by remember { mutableStateOf<PictureStroke?>(null) }
  // Ink choices come from the first built-in palette, and its first colour is the starting ink.
  val inks = BuiltInPalettes.all.first().colours
  var ink by remember { mutableIntStateOf(inks.first()) }
  // Widths are fractions of the sheet side: the default 0.03 is 18 px on a 600 px canvas and about
  // 23 px in the 768 px PNG.
  var width by remember { mutableStateOf(PictureWidths[1]) }

  // Registered but disabled: system back is not intercepted here
  BackHandler(enabled = false) { onCancel() }

  // These strings are read here because the semantics blocks below are not composable and cannot
  // call stringResource.
  val paperDesc = stringResource(R.string.picture_paper)
  val widthDescs =
    listOf(
      stringResource(R.string.picture_thin),
      stringResource(R.string.picture_medium),
      stringResource(R.string.picture_thick),
    )
  val undoDesc = stringResource(R.string.common_undo)
  val clearDesc = stringResource(R.string.picture_clear)

  Column(
    modifier =
      modifier
        .fillMaxSize()
        .background(NibiColors.background)
        .statusBarsPadding()
        .navigationBarsPadding()
        .padding(horizontal = 16.dp),
  ) {
    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
      TextButton(onClick = onCancel) { Text(stringResource(R.string.common_cancel)) }
      Spacer(Modifier.weight(1f))
      Text(stringResource(R.string.picture_title), style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.weight(1f))
      // The click passes a copy of the list made with toList, and the file is written before onUse
      // runs. Use is disabled while there are no strokes.
      TextButton(
        enabled = strokes.isNotEmpty(),
        onClick = { onUse(renderPicture(context.cacheDir, strokes.toList())) },
      ) {
        // The label colour follows the enabled state, so it looks muted when there is nothing to
        // use.
        Text(
          stringResource(R.string.picture_use),
          color = if (strokes.isEmpty()) NibiColors.textMuted else NibiColors.moss,
        )
      }
    }
    Spacer(Modifier.height(12.dp))

    // aspectRatio(1f) keeps the sheet square, so dividing both x and y by the width keeps them on
    // one 0 to 1 scale. The gesture blocks are keyed on Unit and never restart, but ink and width
    // are state reads, so each stroke takes the values current when its gesture begins. For
    // example, a tap at (300, 150) on a 600 px sheet is stored as (0.5, 0.25).
    Canvas(
      modifier =
        Modifier
          .fillMaxWidth()
          .aspectRatio(1f)
          .clip(RoundedCornerShape(20.dp))
          .background(Color.White)
          .semantics { contentDescription = paperDesc }
          .pointerInput(Unit) {
            // A tap becomes a single-point stroke
            detectTapGestures(
              onTap = { at -> strokes += PictureStroke(ink, width, listOf(at.normalized(size.width))) },
            )
          }
          .pointerInput(Unit) {
            // One drag is one stroke
            detectDragGestures(
              onDragStart = { at -> current = PictureStroke(ink, width, listOf(at.normalized(size.width))) },
              onDragEnd = {
                current?.let { strokes += it }
                current = null
              },
              onDragCancel = { current = null },
              onDrag = { change, _ ->
                change.consume()
                current = current?.let { it.copy(points = it.points + change.position.normalized(size.width)) }
              },
            )
          },
    ) {
      // Multiplying by the current width turns stored fractions back into pixels, so strokes
      // rescale if the sheet changes size.
      val side = size.width
      (strokes + listOfNotNull(current)).forEach { stroke ->
        val path = Path()
        stroke.points.forEachIndexed { i, p ->
          if (i == 0) path.moveTo(p.x * side, p.y * side) else path.lineTo(p.x * side, p.y * side)
        }
        // A path with only a moveTo draws nothing, so a single point is drawn as a filled circle
        // one stroke width across. With width 0.03 on 600 px, the radius is 9 px.
        if (stroke.points.size == 1) {
          // A tap leaves a dot
          val p = stroke.points[0]
          drawCircle(Color(stroke.argb), radius = stroke.width * side / 2f, center = Offset(p.x * side, p.y * side))
        } else {
          // Round caps and joins make drag strokes match the round dots and the PNG's paint
          // settings.
          drawPath(
            path,
            Color(stroke.argb),
            style = Stroke(width = stroke.width * side, cap = StrokeCap.Round, join = StrokeJoin.Round),
          )
        }
      }
    }
    Spacer(Modifier.height(20.dp))

    // Ink row: one circle per palette colour
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
      inks.forEach { argb ->
        val chosen = argb == ink
        // The description shows the colour's RGB in hex without alpha, and leading zeros are
        // dropped, so 0xFF00FF00 reads as "ff00".
        val inkDesc = stringResource(R.string.picture_ink, (argb and 0x00FFFFFF).toString(16))
        // The selected ink is drawn larger with a thick moss ring. The radio role and the selected
        // flag expose the choice to accessibility services.
        Box(
          Modifier
            .size(if (chosen) 30.dp else 26.dp)
            .clip(CircleShape)
            .background(Color(argb))
            .border(
              width = if (chosen) 3.dp else 1.dp,
              color = if (chosen) NibiColors.moss else NibiColors.border,
              shape = CircleShape,
            )
            .clickable(role = Role.RadioButton) { ink = argb }
            .semantics {
              contentDescription = inkDesc
              selected = chosen
            },
        )
      }
    }
    Spacer(Modifier.height(16.dp))

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      // Checking a float for equality works here because width is only ever set to elements of
      // PictureWidths.
      PictureWidths.forEachIndexed { index, w ->
        val chosen = w == width
        // The inner dot grows with the index, at 6, 13 and 20 dp, as a preview of the thin, medium
        // and thick widths.
        Box(
          Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (chosen) NibiColors.surfaceElevated else NibiColors.surface)
            .border(if (chosen) 2.dp else 0.dp, NibiColors.moss, CircleShape)
            .clickable(role = Role.RadioButton) { width = w }
            .semantics {
              contentDescription = widthDescs[index]
              selected = chosen
            },
          contentAlignment = Alignment.Center,
        ) {
          // A dot sized by the brush width
          Box(
            Modifier
              .size((6 + index * 7).dp)
              .clip(CircleShape)
              .background(NibiColors.textPrimary),
          )
        }
      }
      // This weighted spacer pushes undo and clear to the end of the row.
      Spacer(Modifier.weight(1f))
      // Disabled while the list is empty, so removeAt is never called with lastIndex -1.
      Box(
        Modifier
          .size(44.dp)
          .clip(CircleShape)
          .background(NibiColors.surface)
          .clickable(enabled = strokes.isNotEmpty(), role = Role.Button) { strokes.removeAt(strokes.lastIndex) }
          .semantics { contentDescription = undoDesc },
        contentAlignment = Alignment.Center,
      ) {
        Icon(NibiIcons.undo2, contentDescription = null, tint = NibiColors.textPrimary)
      }
      Box(
        Modifier
          .size(44.dp)
          .clip(CircleShape)
          .background(NibiColors.surface)
          .clickable(enabled = strokes.isNotEmpty(), role = Role.Button) { strokes.clear() }
          .semantics { contentDescription = clearDesc },
        contentAlignment = Alignment.Center,
      ) {
        Icon(NibiIcons.trash2, contentDescription = null, tint = NibiColors.textPrimary)
      }
    }
  }
}

/**
 * Divides both coordinates by the square's side, so side must be above zero. For example, (384,
 * 192) with side 768 becomes (0.5, 0.25).
 */
internal fun Offset.normalized(side: Int) = Offset(x / side, y / side)

/** Rasterise strokes into one PNG on a white sheet; returns its file URI. */
fun renderPicture(
  directory: File,
  strokes: List<PictureStroke>,
): String {
  // The PNG is always 768 px square, whatever the screen size, because every stroke is stored in
  // fractions of the side.
  val side = PICTURE_SIDE
  val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
  val canvas = AndroidCanvas(bitmap)
  // A new ARGB_8888 bitmap starts transparent, so it is filled white to match the on-screen sheet.
  canvas.drawColor(Color.White.toArgb())
  // One Paint is reused for every stroke, so each stroke sets its own colour and width before
  // drawing.
  val paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
  for (stroke in strokes) {
    paint.color = stroke.argb
    // Thick width 0.07 gives 53.76 px. A single dot uses half of that, 26.88 px, as its radius,
    // the same rule as on screen.
    paint.strokeWidth = stroke.width * side
    if (stroke.points.size == 1) {
      val p = stroke.points[0]
      // Switches to FILL for the dot and then back, because the shared paint must be STROKE for
      // the path strokes that follow.
      paint.style = Paint.Style.FILL
      canvas.drawCircle(p.x * side, p.y * side, paint.strokeWidth / 2f, paint)
      paint.style = Paint.Style.STROKE
    } else {
      // A fresh path for each stroke keeps earlier strokes from being drawn again in the next
      // colour.
      val path = AndroidPath()
      stroke.points.forEachIndexed { i, p ->
        if (i == 0) path.moveTo(p.x * side, p.y * side) else path.lineTo(p.x * side, p.y * side)
      }
      canvas.drawPath(path, paint)
    }
  }
  // A random UUID gives each render a new file name, so earlier pictures in the cache directory
  // are never overwritten.
  val file = File(directory, "group-picture-${UUID.randomUUID()}.png")
  // use closes the stream even if compress throws. PNG is lossless, so the quality value of 100
  // has no effect.
  FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  // The pixel memory is freed once the file is written; the bitmap cannot be used after this call.
  bitmap.recycle()
  return Uri.fromFile(file).toString()
}

private const val PICTURE_SIDE = 768
