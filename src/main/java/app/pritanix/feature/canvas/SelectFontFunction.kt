/*
 * Turns CanvasViewModel.selectFont into a (TextFont) -> Unit callback that forwards each chosen
 * font.
 */
package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.TextFont

private class SelectFontFunction(private val viewModel: CanvasViewModel) : (TextFont) -> Unit {
    override fun invoke(font: TextFont) = viewModel.selectFont(font)
}
