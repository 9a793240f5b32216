/*
 * Drives the invitation preview screen: load resolves a token and accept accepts it, with each
 * step published as a new PreviewUiState through uiState. accept reuses the token that load
 * stored, so load must run first. A Success result fills preview or accepted and a Failure fills
 * error, and both clear the matching progress flag. After acceptance, conversationIdFor picks the
 * conversation to open.
 */
package app.pritanix.feature.invitations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.invitation.AcceptedInvitation
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.invitation.RelationshipType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PreviewViewModel
    @Inject
    constructor(
        private val invitationRepository: InvitationRepository,
        private val conversationRepository: ConversationRepository,
    ) : ViewModel() {
        // Token from the last load call; accept reads it, so it stays null until load runs.
        private var token: String? = null

        private val _uiState = MutableStateFlow(PreviewUiState())
        val uiState: StateFlow<PreviewUiState> = _uiState.asStateFlow()

        /** Resolve the preview for `token`. Skipped when that token's preview is already loaded. */
        fun load(token: String) {
            // A repeat call with the same token reloads only when no preview has arrived, for
            // example after a failed resolve.
            if (this.token == token && _uiState.value.preview != null) return
            this.token = token
            _uiState.update { it.copy(loading = true, error = null) }
            viewModelScope.launch {
                // Any non-success result from the cache counts as no relationships, so hasPartner
                // is set to false rather than left unchanged.
                val known = (invitationRepository.cachedRelationships() as? AppResult.Success)?.value.orEmpty()
                _uiState.update {
                    it.copy(hasPartner = known.any { relationship -> relationship.type == RelationshipType.PARTNER })
                }
                when (val result = invitationRepository.resolve(token)) {
                    is AppResult.Success -> _uiState.update { it.copy(loading = false, preview = result.value) }
                    is AppResult.Failure -> _uiState.update { it.copy(loading = false, error = result.error) }
                }
            }
        }

        /** Accept the previewed invitation. */
        fun accept() {
            val current = token ?: return
            // Stops a second tap from launching a duplicate accept while one is still running.
            if (_uiState.value.accepting) return
            _uiState.update { it.copy(accepting = true, error = null) }
            viewModelScope.launch {
                when (val result = invitationRepository.accept(current)) {
                    is AppResult.Success -> {
                        // accepted is published before the refresh calls run, and their results
                        // are discarded, so the screen does not wait on them.
                        _uiState.update { it.copy(accepting = false, accepted = result.value) }
                        // Refresh relationships and conversations after accepting.
                        invitationRepository.relationships()
                        conversationRepository.conversations()
                    }
                    is AppResult.Failure -> _uiState.update {
                        it.copy(accepting = false, error = result.error)
                    }
                }
            }
        }

        /**
         * The conversation to open after accepting: the invitation's own one when present,
         * otherwise the direct conversation with the peer (ensuring it exists).
         */
        suspend fun conversationIdFor(accepted: AcceptedInvitation): String? {
            accepted.conversationId?.let { return it }
            // Returns null when ensureDirect does not succeed, so the caller must handle a missing
            // conversation.
            return (conversationRepository.ensureDirect(accepted.peerUserId) as? AppResult.Success)?.value?.conversationId
        }
    }
