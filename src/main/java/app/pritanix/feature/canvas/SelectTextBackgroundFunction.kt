/*
 * Forwards a nullable text background to CanvasViewModel.selectTextBackground; null is passed on
 * unfiltered.
 */
package app.pritanix.feature.canvas

private class SelectTextBackgroundFunction(private val viewModel: CanvasViewModel) : (Int?) -> Unit {
    override fun invoke(color: Int?) = viewModel.selectTextBackground(color)
}
