/*
 * Opens the direct conversation with a peer and publishes progress as PartneredUiState: opening
 * while the request runs, then either conversationId or failed.
 */
package app.pritanix.feature.invitations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Opens the direct conversation with a new partner. */
@HiltViewModel
internal class PartneredViewModel @Inject constructor(
    private val conversations: ConversationRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PartneredUiState())
    val uiState: StateFlow<PartneredUiState> = _uiState.asStateFlow()

    fun open(peerUserId: String) {
        // Calls are dropped while opening or once an id is known; after a failure a new call
        // retries.
        if (_uiState.value.opening || _uiState.value.conversationId != null) return
        _uiState.update { it.copy(opening = true, failed = false) }
        viewModelScope.launch {
            // A non-Success result or a null value gives a null id, which sets failed.
            val id = (conversations.ensureDirect(peerUserId) as? AppResult.Success)?.value?.conversationId
            _uiState.update { it.copy(opening = false, failed = id == null, conversationId = id) }
        }
    }
}
