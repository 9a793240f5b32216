package app.pritanix.feature.invitations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.group.GroupRepository
import app.pritanix.domain.media.MediaRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Resolves an invitation, shows its group, and accepts it only from [join]. [join] ignores
 * repeated taps while a join is running, after a join, or while the invitation is blocked.
 *
 * A stale resolve must not overwrite a newer one: every load stamps the code it asked
 * about, and only that code's result is allowed to land.
 */
class JoinPreviewViewModel @Inject constructor(
    private val groups: GroupRepository,
    private val conversations: ConversationRepository,
    private val media: MediaRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(JoinPreviewUiState())
    val uiState: StateFlow<JoinPreviewUiState> = _uiState.asStateFlow()

    /**
     * The code most recently passed to load. A result for any other code is dropped.
     */
    private var current: String? = null

    fun load(code: String) {
        current = code
        // Clearing blockedBy lets join run again for the new code.
        _uiState.update { it.copy(loading = true, problem = null, preview = null, avatarPath = null) }
        viewModelScope.launch {
            when (val result = groups.resolveInvitation(code)) {
                is AppResult.Success -> {
                    // Checked after the suspension, because a later load may have replaced current
                    // in the meantime.
                    if (code != current) return@launch
                    _uiState.update { it.copy(loading = false, preview = result.value) }
                    result.value.avatarMediaId?.let { loadAvatar(code, it) }
                }
                is AppResult.Failure -> if (code == current) _uiState.update {
                    it.copy(loading = false, problem = problemOf(result.error))
                }
            }
        }
    }

    private suspend fun loadAvatar(code: String, mediaId: String) {
        // A cached copy is preferred; otherwise the invitation-scoped operation fetches the avatar.
        val path = (media.cachedCopy(mediaId) as? AppResult.Success)?.value
            ?: (media.groupInvitationAvatar(code, mediaId) as? AppResult.Success)?.value
        // Checked again after the avatar fetch, since load may have been called again while it
        // ran.
        if (code != current || path == null) return
        _uiState.update { it.copy(avatarPath = path) }
    }

    /**
     * Accept the resolved invitation. The conversations are loaded before the joined
     * conversation id is published.
     */
    fun join(code: String) {
        val state = _uiState.value
        // Repeated taps stop here. A blocked invitation stays blocked until load clears blockedBy.
        if (state.joining || state.joinedConversationId != null || state.blockedBy != null) return
        // joining is set before the launch, so a second tap sees it at once.
        _uiState.update { it.copy(joining = true, problem = null) }
        viewModelScope.launch {
            when (val result = groups.acceptInvitation(code)) {
                is AppResult.Failure -> _uiState.update {
                    it.copy(joining = false, problem = problemOf(result.error))
                }
                is AppResult.Success -> {
                    conversations.conversations()
                    _uiState.update {
                        it.copy(joining = false, joinedConversationId = result.value.conversationId)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Only Service errors carry a code. An unrecognised code and any other error type map to
         * UNKNOWN, except Offline.
         */
        internal fun problemOf(error: DomainError): JoinProblem = when ((error as? DomainError.Service)?.code) {
            "INVALID_INVITATION" -> JoinProblem.INVALID
            "INVITATION_EXPIRED" -> JoinProblem.EXPIRED
            "INVITATION_REVOKED" -> JoinProblem.REVOKED
            "GROUP_FULL" -> JoinProblem.FULL
            "REMOVED_FROM_GROUP" -> JoinProblem.REMOVED
            else -> if (error is DomainError.Offline) JoinProblem.OFFLINE else JoinProblem.UNKNOWN
        }
    }
}
