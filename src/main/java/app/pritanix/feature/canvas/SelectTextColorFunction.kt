/*
 * Lets CanvasViewModel.selectTextColor serve as an (Int) -> Unit callback, forwarding each colour
 * unchanged.
 */
package app.pritanix.feature.canvas

private class SelectTextColorFunction(private val viewModel: CanvasViewModel) : (Int) -> Unit {
    override fun invoke(color: Int) = viewModel.selectTextColor(color)
}
