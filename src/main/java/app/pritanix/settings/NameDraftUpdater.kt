/*
 * Adapts SettingsViewModel.updateNameDraft into a callback taking one String, which it passes
 * straight through to the view model.
 */
package app.pritanix.settings

internal class NameDraftUpdater(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.updateNameDraft(name)
    }
}
