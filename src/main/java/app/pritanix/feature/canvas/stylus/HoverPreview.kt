package app.pritanix.feature.canvas.stylus

import app.pritanix.domain.drawing.Tool
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import app.pritanix.domain.drawing.BrushCap
import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.StampSpec
import app.pritanix.domain.drawing.StampTip

/**
 * Value equality lets an unchanged preview compare equal to the previous one.
 */
data class HoverPreview(
    val tool: Tool,
    val argb: Int,
    val width: Float,
)

/**
 * Draw the hover preview ([HoverPreview]) at [at], depicting the footprint the next stroke would
 * leave: a round dab for round brushes, a square for square-capped brushes, a rotated oval (or a
 * rotated rectangle for a square tip) for flat procedural tips, an erase ring for the eraser, and a
 * small plus for Fill. Footprint sizes scale with [canvasWidthPx].
 *
 * When [toolIcon] is given, a small badge carrying that glyph is drawn at the footprint's one
 * o'clock via [drawToolBadge], tinted with the brush colour (or white for the eraser).
 */
fun DrawScope.drawHoverPreview(
  preview: HoverPreview,
  at: Offset,
  canvasWidthPx: Float,
  toolIcon: Painter? = null,
) {
  val hairline = 1.dp.toPx()
  val minRadius = 3.dp.toPx()

  // The brush this tool draws with; its rendered width sizes the footprint below.
  val brush = Brushes.current(preview.tool)
  val fillColor = Color(preview.argb)
  // Luminance ignores alpha, so a faint light colour still gets a dark ring.
  val ringColor = Color(if (luminance(preview.argb) > 0.5f) 0xCC000000 else 0xCCFFFFFF)
  // The halo takes the opposite shade of the ring, so the ring reads on both light and dark
  // canvas.
  val ctxRing = Color(if (ringColor.red > 0.5f) 0x66000000 else 0x66FFFFFF)

  // An outlined shape drawn over a translucent contextual halo at 3× the ring weight.
  fun outlinedRing(drawRing: DrawScope.(Color, Float) -> Unit) {
    // The halo is drawn first so the thin ring sits on top of it.
    drawRing(ctxRing, hairline * 3f)
    drawRing(ringColor, hairline)
  }

  when (preview.tool) {
    // Fill has no stroke width, so draw a small plus with a dot in the brush colour instead of a ring.
    Tool.FILL -> {
      val arm = 7.dp.toPx()
      drawLine(ctxRing, at - Offset(arm, 0f), at + Offset(arm, 0f), 3.dp.toPx())
      drawLine(ctxRing, at - Offset(0f, arm), at + Offset(0f, arm), 3.dp.toPx())
      drawLine(ringColor, at - Offset(arm, 0f), at + Offset(arm, 0f), hairline * 1.5f)
      drawLine(ringColor, at - Offset(0f, arm), at + Offset(0f, arm), hairline * 1.5f)
      // The dot is forced opaque so it stays visible even for translucent brushes.
      drawCircle(fillColor.copy(alpha = 1f), radius = 2.5.dp.toPx(), center = at)
    }
    // The eraser shows a lightly filled erase ring at its width.
    Tool.ERASER -> {
      // Unlike other tools, the width is used directly as the radius, with no renderedWidth lookup
      // and no halving.
      val radius = (preview.width * canvasWidthPx).coerceAtLeast(minRadius)
      drawCircle(Color(0x33FFFFFF), radius, at)
      outlinedRing { c, w -> drawCircle(c, radius, at, style = Stroke(w)) }
    }
    // Every other brush shows its footprint at the rendered width: a flat procedural tip as a rotated
    // oval (or a rotated rectangle for a square tip), a square-capped brush as a square, and the rest
    // as a round dab. Contextual halo and contrasting ring throughout.
    else -> {
      // Rendered width is a fraction of canvas width, halved for a radius. For example, 0.02 on a
      // 1000px canvas gives 10px. The floor keeps very thin brushes visible.
      val radius = (brush.renderedWidth(preview.width) * canvasWidthPx / 2f).coerceAtLeast(minRadius)
      val dab = fillColor.copy(alpha = fillColor.alpha * 0.45f)
      val cal = brush.stamp as? StampSpec.Procedural
      // A square tip takes this branch even at roundness 1, so it is drawn rotated rather than as
      // the axis-aligned cap square.
      if (cal != null && (cal.roundness < 1f || cal.tip == StampTip.SQUARE)) {
        // A flat tip: a shape squished by the tip's roundness across the rendered diameter, rotated
        // about the hovered point by the tip's angle.
        val oval = Size(radius * 2f, radius * 2f * cal.roundness)
        val oTopLeft = at - Offset(oval.width / 2f, oval.height / 2f)
        // Rotating about the hovered point spins the shape in place instead of swinging it around
        // the canvas origin.
        withTransform({ rotate(cal.angleDegrees, at) }) {
          if (cal.tip == StampTip.SQUARE) {
            drawRect(dab, oTopLeft, oval)
            outlinedRing {c, w ->
              drawRect(c, oTopLeft, oval, style = Stroke(w))
            }
          } else {
            drawOval(dab, oTopLeft, oval)
            outlinedRing {c, w ->
              drawOval(c, oTopLeft, oval, style = Stroke(w))
            }
          }
        }
      } else if (brush.cap == BrushCap.SQUARE) {
        // A square-capped brush shows an axis-aligned square across the rendered diameter.
        val size = radius * 2f
        val topLeft = at - Offset(radius, radius)
        drawRect(dab, topLeft, Size(size, size))
        outlinedRing {c, w ->
          drawRect(c, topLeft, Size(size, size), style = Stroke(w))
        }
      } else {
        drawCircle(dab, radius, at)
        outlinedRing {c, w ->
          drawCircle(c, radius, at, style = Stroke(w))
        }
      }
      // A small centre dot marking the hovered point.
      drawCircle(ringColor, hairline, at)
    }
  }

  // Badge the footprint with the tool's glyph, tinted with the brush colour (none for the eraser).
  if (toolIcon != null) {
    drawToolBadge(
      toolIcon,
      at,
      footprintRadius(preview, canvasWidthPx),
      if (preview.tool != Tool.ERASER) preview.argb else null,
    )
  }
}

/** The hovered footprint's radius — the same per-tool size [drawHoverPreview] draws it at, so the
 * badge is placed clear of it whatever the brush or zoom. */
private fun DrawScope.footprintRadius(preview: HoverPreview, canvasWidthPx: Float): Float {
  val minRadius = 3.dp.toPx()
  return when (preview.tool) {
    // Must match the plus arm drawn for Fill, so the badge clears it.
    Tool.FILL -> 7.dp.toPx() // The fill plus's arm.
    // Must match the eraser branch above, which uses the width itself as the radius, not halved.
    Tool.ERASER -> (preview.width * canvasWidthPx).coerceAtLeast(minRadius)
    else ->
      (Brushes.current(preview.tool).renderedWidth(preview.width) * canvasWidthPx / 2f)
        .coerceAtLeast(minRadius)
  }
}

/**
 * A small glyph at "one o'clock" of the footprint of radius [footprint]: [icon] on a contrasting,
 * outlined disc, tinted with [ink] (the brush colour, made opaque) or white when [ink] is null.
 */
private fun DrawScope.drawToolBadge(icon: Painter, at: Offset, footprint: Float, ink: Int?) {
  val discRadius = 11.dp.toPx()
  // Push the disc just clear of the footprint at one o'clock.
  val gap = 6.dp.toPx()
  // The offset is applied equally on x and -y, so the disc centre sits at 45° up and right. Its
  // distance from the hovered point is footprint + gap·√2 + discRadius. With a 20px footprint, a
  // 6px gap and an 11px disc, reach is about 27.9px, and the disc edge clears the footprint by
  // about 8.5px.
  val reach = footprint * 0.7071f + gap + 0.7071f * discRadius
  val discCentre = at + Offset(reach, -reach)

  // Contrast the disc against the glyph's brightness: a dark disc behind a light glyph (or the
  // eraser's white), a light one behind a dark glyph.
  val discInk = if (ink != null) Color(0xFF000000.toInt() or ink) else Color.White
  val dark = ink == null || luminance(ink) > 0.25f
  drawCircle(
    Color(if (dark) 0xE61B1B1F else 0xE6F2F0EA),
    radius = discRadius,
    center = discCentre,
  )
  val ringColor = Color(if (dark) 0x66FFFFFF else 0x66000000)
  drawCircle(ringColor, radius = discRadius, center = discCentre, style = Stroke(1.dp.toPx()))

  // The glyph, tinted with an opaque colour so it reads above the disc.
  val glyphPx = 14.dp.toPx()
  // Shifts the glyph's box so it is centred on the disc.
  translate(discCentre.x - glyphPx / 2f, discCentre.y - glyphPx / 2f) {
    with(icon) { draw(Size(glyphPx, glyphPx), colorFilter = ColorFilter.tint(discInk)) }
  }
}

/** Perceived luminance (0..1) of an 0xAARRGGBB colour, for picking a halo ring that reads on it. */
private fun luminance(argb: Int): Float {
  val r = ((argb shr 16) and 0xFF) / 255f
  val g = ((argb shr 8) and 0xFF) / 255f
  val b = (argb and 0xFF) / 255f
  return 0.2126f * r + 0.7152f * g + 0.0722f * b
}
