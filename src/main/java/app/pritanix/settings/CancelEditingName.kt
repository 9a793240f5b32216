/*
 * Adapts SettingsViewModel.cancelEditingName into a no-argument callback that forwards every
 * invocation to the view model it holds.
 */
package app.pritanix.settings

internal class CancelEditingName(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelEditingName()
    }
}
