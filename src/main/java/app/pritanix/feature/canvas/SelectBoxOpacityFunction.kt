/*
 * Exposes CanvasViewModel.selectBoxOpacity as a (Float) -> Unit callback, passing each opacity
 * straight through.
 */
package app.pritanix.feature.canvas

private class SelectBoxOpacityFunction(private val viewModel: CanvasViewModel) : (Float) -> Unit {
    override fun invoke(opacity: Float) = viewModel.selectBoxOpacity(opacity)
}
