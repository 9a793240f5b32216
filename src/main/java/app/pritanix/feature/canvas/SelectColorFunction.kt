/*
 * Lets CanvasViewModel.selectColor be passed wherever an (Int) -> Unit colour callback is
 * expected.
 */
package app.pritanix.feature.canvas

private class SelectColorFunction(private val viewModel: CanvasViewModel) : (Int) -> Unit {
    override fun invoke(colour: Int) = viewModel.selectColor(colour)
}
