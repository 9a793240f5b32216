/*
 * Adapts the colour picker view model's step into an (Int) -> Unit callback, forwarding each value
 * unchanged.
 */
package app.pritanix.feature.canvas

private class ColourStepFunction(private val viewModel: ColourPickerViewModel) : (Int) -> Unit {
    override fun invoke(step: Int) = viewModel.step(step)
}
