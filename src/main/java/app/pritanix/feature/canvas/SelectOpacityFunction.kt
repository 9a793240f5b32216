/*
 * Exposes CanvasViewModel.selectOpacity as a (Float) -> Unit callback, passing each opacity
 * through unchanged.
 */
package app.pritanix.feature.canvas

private class SelectOpacityFunction(private val viewModel: CanvasViewModel) : (Float) -> Unit {
    override fun invoke(opacity: Float) = viewModel.selectOpacity(opacity)
}
