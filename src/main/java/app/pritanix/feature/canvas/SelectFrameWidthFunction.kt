/*
 * Wraps CanvasViewModel.selectFrameWidth as a (Float) -> Unit callback; this class adds no range
 * check.
 */
package app.pritanix.feature.canvas

private class SelectFrameWidthFunction(private val viewModel: CanvasViewModel) : (Float) -> Unit {
    override fun invoke(value: Float) = viewModel.selectFrameWidth(value)
}
