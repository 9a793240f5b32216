package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.Tool

// Empty callbacks used by the radial fan, the readers that pull the current palette and picker
// actions out of their state, and a check for whether a fan row is visible.

private fun radialFanShownPalette(shownPalette: State<ShownPalette>) = shownPalette.value
/**
 * Reading value at call time returns the newest lambda held in the State.
 */
private fun radialFanStepPalette(stepPalette: State<(Int) -> Unit>) = stepPalette.value
private fun radialFanPickFont(pickFont: State<(TextFont) -> Unit>) = pickFont.value
private fun radialFanPickTool(pickTool: State<(Tool) -> Unit>) = pickTool.value
private fun radialFanPickWrite(pickWrite: State<() -> Unit>) = pickWrite.value
private fun radialFanPickImage(pickImage: State<() -> Unit>) = pickImage.value
private fun onFontIgnored(it: TextFont) {}
private fun onIntIgnored(it: Int) {}
private fun onBoxedIntIgnored(it: Int?) {}
private fun onFloatIgnored(it: Float) {}
private fun onFirstIgnored() {}
private fun onSecondIgnored() {}
private fun onIndexIgnored(it: Int?) {}
private fun onAlphaIgnored(it: Float) {}
private fun onScaleIgnored(it: Float) {}
private fun onDismissIgnored() {}

// A row counts as shown once its animated alpha rises above 0.01.
private fun radialFanShows(rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>, row: FanRow): Boolean {
    // getValue throws NoSuchElementException when the map has no entry for the row, so every
    // FanRow must have an alpha.
    val alpha = rowAlpha.getValue(row)
    // The comparison is strict, so a fading row counts as hidden slightly before its alpha reaches
    // zero.
    return alpha.value > 0.01f
}
