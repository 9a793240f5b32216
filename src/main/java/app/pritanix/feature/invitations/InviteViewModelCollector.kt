package app.pritanix.feature.invitations

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the view model on each emission. */
private class InviteViewModelCollector(
    private val viewModel: InviteViewModel,
) : FlowCollector<Unit> {
    /**
     * The Unit value carries nothing; every emission, duplicates included, triggers a refresh.
     */
    override suspend fun emit(value: Unit) {
        viewModel.refresh()
    }
}
