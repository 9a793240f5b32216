package app.pritanix.core.ui.nibi

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import app.pritanix.core.ui.ColourMath
import kotlin.math.sqrt

// Hue wheel bitmaps, cached by side length.
private val wheelCache = LinkedHashMap<Int, ImageBitmap>()
private val wheelClockwiseOffset: Float = 60f
private val wheelCentreFraction: Float = 0.42f
private val wheelEdgeFraction: Float = 0.72f
private val wheelRangeFraction: Float = wheelEdgeFraction - wheelCentreFraction

private val wheelMatrixHalfDivisor = 2f
private val wheelMatrixAlphaScale = 255

private fun createHueState(start: Triple<Float, Float, Float>): MutableFloatState =
  mutableFloatStateOf(start.first)

private fun hueValue(hueState: MutableFloatState): Float = hueState.floatValue

private fun setHue(
  hueState: MutableFloatState,
  value: Float,
) {
  hueState.floatValue = value
}

private fun toneValue(toneState: MutableFloatState): Float = toneState.floatValue

private fun setTone(
  toneState: MutableFloatState,
  value: Float,
) {
  toneState.floatValue = value
}

private fun createToneState(start: Triple<Float, Float, Float>): MutableFloatState =
  mutableFloatStateOf(ColourMath.saturationValueToTone(start.second, start.third))

private fun createPalettesTabState(): MutableState<Boolean> = mutableStateOf(false)

private fun palettesTabValue(palettesTabState: MutableState<Boolean>): Boolean = palettesTabState.value

private fun setPalettesTab(
  palettesTabState: MutableState<Boolean>,
  value: Boolean,
) {
  palettesTabState.value = value
}

private fun previewHueTone(
  onPreview: (Int) -> Unit,
  hueState: MutableFloatState,
  toneState: MutableFloatState,
  newHue: Float = hueValue(hueState),
  newTone: Float = toneValue(toneState),
) {
  setHue(hueState, newHue)
  setTone(toneState, newTone)
  val (sat, value) = ColourMath.toneToSaturationValue(newTone)
  onPreview(ColourMath.hsvToArgb(newHue, sat, value))
}

private fun takeColour(
  onPreview: (Int) -> Unit,
  hueState: MutableFloatState,
  toneState: MutableFloatState,
  colour: Int,
) {
  val (h, s, v) = ColourMath.argbToHsv(colour)
  setHue(hueState, h)
  setTone(toneState, ColourMath.saturationValueToTone(s, v))
  // Forces full opacity, so a picked colour with any alpha previews opaque.
  onPreview(colour or 0xFF000000.toInt())
}

private fun selectTab(
  tab: Boolean,
  palettesTabState: MutableState<Boolean>,
) {
  setPalettesTab(palettesTabState, tab)
}

private fun setSelectedSemantics(
  active: Boolean,
  semantics: SemanticsPropertyReceiver,
) {
  with(semantics) { selected = active }
}

private fun onHueChanged(
  onPreview: (Int) -> Unit,
  hueState: MutableFloatState,
  toneState: MutableFloatState,
  it: Float,
) {
  previewHueTone(
    onPreview = onPreview,
    hueState = hueState,
    toneState = toneState,
    newHue = it,
  )
}

private fun addColour(
  onAddColour: (Int) -> Unit,
  argb: Int,
) {
  onAddColour(argb)
}

private fun setPickFromDrawingDescription(
  pickFromDrawing: String,
  semantics: SemanticsPropertyReceiver,
) {
  with(semantics) { contentDescription = pickFromDrawing }
}

private fun onToneChanged(
  onPreview: (Int) -> Unit,
  hueState: MutableFloatState,
  toneState: MutableFloatState,
  it: Float,
) {
  previewHueTone(
    onPreview = onPreview,
    hueState = hueState,
    toneState = toneState,
    newTone = it,
  )
}

private fun pickColour(
  colour: Int,
  onPreview: (Int) -> Unit,
  hueState: MutableFloatState,
  toneState: MutableFloatState,
) {
  takeColour(onPreview, hueState, toneState, colour)
}

private fun openPalettes(palettesTabState: MutableState<Boolean>) {
  setPalettesTab(palettesTabState, true)
}

private fun setPalettesDescription(
  palettesLabel: String,
  semantics: SemanticsPropertyReceiver,
) {
  with(semantics) { contentDescription = palettesLabel }
}

private fun addColourTo(
  onAddColourTo: (String, Int) -> Unit,
  argb: Int,
  id: String,
) {
  onAddColourTo(id, argb)
}

private fun confirmColour(
  onConfirm: (Int) -> Unit,
  argb: Int,
) {
  onConfirm(argb)
}

private fun wheelBitmap(side: Int): ImageBitmap =
  wheelCache.getOrPut(side) {
    val pixels = IntArray(side * side)
    // Floating-point centre, so an odd side like 101 gives 50.5.
    val centre = side / wheelMatrixHalfDivisor
    for (py in 0 until side) {
      for (px in 0 until side) {
        // Adding 0.5 measures from the pixel's centre, so the disc stays symmetric about the
        // bitmap's middle.
        val dx = px + 0.5f - centre
        val dy = py + 0.5f - centre
        // Normalised so the rim is 1; pixels beyond it are skipped and keep the array's zero,
        // which is fully transparent.
        val radius = sqrt(dx * dx + dy * dy) / centre
        if (radius > 1f) continue
        // Hue by angle at full saturation; brightness eases from black inside
        // the centre fraction up to full at the edge fraction.
        val hue = ((wheelClockwiseOffset - ColourMath.hueAt(dx, dy)) % 360f + 360f) % 360f
        // Smoothstep between the two fractions: a radius of 0.57 gives t = 0.5 and light 0.5, and
        // radii at or below 0.42 stay black.
        val t = ((radius - wheelCentreFraction) / wheelRangeFraction).coerceIn(0f, 1f)
        val light = t * t * (3f - 2f * t)
        val rgb = ColourMath.hsvToArgb(hue, 1f, light)
        // Feather the rim by one pixel into transparent so the disc has
        // no hard edge against whatever surface it sits on.
        val alpha = ((1f - radius) * centre).coerceIn(0f, 1f)
        // Packs ARGB by hand: the feathered alpha goes in the top byte and the mask drops any
        // alpha that hsvToArgb put there. Alpha 0.4 becomes 102 << 24.
        pixels[py * side + px] = (((alpha * wheelMatrixAlphaScale).toInt() shl 24) or (rgb and 0x00FFFFFF))
      }
    }
    Bitmap
      .createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
      .asImageBitmap()
  }
