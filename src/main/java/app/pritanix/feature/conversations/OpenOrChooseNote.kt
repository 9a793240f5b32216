package app.pritanix.feature.conversations

import androidx.compose.runtime.MutableState

/** Opens the note when its draft has been started; otherwise marks it as the one a choice is being made for. */
internal suspend fun openOrChooseNote(
    viewModel: HomeViewModel,
    id: String,
    onNewNote: (String) -> Unit,
    choosingFor: MutableState<String?>,
) {
    // A started draft opens at once; otherwise the id is held until a choice is made.
    if (viewModel.hasStartedDraft(id)) onNewNote(id) else choosingFor.value = id
}
