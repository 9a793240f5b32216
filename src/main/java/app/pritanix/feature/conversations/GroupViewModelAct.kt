package app.pritanix.feature.conversations

import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Runs [block]; a success reloads under a new generation, a failure shows a generic error; busy clears either way. */
internal fun GroupViewModel.act(block: suspend () -> AppResult<*>) {
    viewModelScope.launch {
        when (block()) {
            is AppResult.Success -> {
                // Bumping the generation first gives this reload a number newer than any earlier
                // one.
                val g = ++generation
                reload(g)
            }
            is AppResult.Failure -> _uiState.update { it.copy(error = UiText.Res(R.string.group_error_generic)) }
        }
        // Runs after either branch, so busy clears on success and on failure.
        _uiState.update { it.copy(busy = false) }
    }
}
