/*
 * Adapts CanvasViewModel.selectFrameCorner to a (Float) -> Unit callback, adding no clamping of
 * its own.
 */
package app.pritanix.feature.canvas

private class SelectFrameCornerFunction(private val viewModel: CanvasViewModel) : (Float) -> Unit {
    override fun invoke(value: Float) = viewModel.selectFrameCorner(value)
}
