/*
 * Forwards a nullable frame colour to CanvasViewModel.selectFrameColour; null is passed on as is.
 */
package app.pritanix.feature.canvas

private class SelectFrameColourFunction(private val viewModel: CanvasViewModel) : (Int?) -> Unit {
    override fun invoke(value: Int?) = viewModel.selectFrameColour(value)
}
