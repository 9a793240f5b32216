/*
 * Wraps CanvasViewModel.startImage as a no-argument callback; each invocation makes exactly one
 * call.
 */
package app.pritanix.feature.canvas

private class StartImageFunction(private val viewModel: CanvasViewModel) : () -> Unit {
    override fun invoke() = viewModel.startImage()
}
