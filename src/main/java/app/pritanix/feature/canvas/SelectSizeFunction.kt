/*
 * Adapts CanvasViewModel.selectSize to a (Float) -> Unit callback; the float is forwarded as the
 * width.
 */
package app.pritanix.feature.canvas

private class SelectSizeFunction(private val viewModel: CanvasViewModel) : (Float) -> Unit {
    override fun invoke(width: Float) = viewModel.selectSize(width)
}
