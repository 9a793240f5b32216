package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.live.PeerIdentity
import app.pritanix.domain.media.MediaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CanvasViewModel
constructor(
    private val identityRepository: IdentityRepository,
    private val media: MediaRepository,
    private val conversations: ConversationRepository,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(CanvasUiState())

    internal var livePeers: List<PeerIdentity> = emptyList()

    /**
     * Recompute the drawing participants (member name plus any cached avatar) from the current
     * live peers, after re-checking whether the conversation is still available.
     */
    internal suspend fun refreshParticipants() {
        // This runs before the empty-peers exit, so the gone flag stays current even with nobody
        // live.
        checkConversationAvailable()
        // Snapshot livePeers so that a reassignment during the suspending lookups cannot change
        // the list being mapped.
        val peers = livePeers
        if (peers.isEmpty()) {
            _uiState.update { it.copy(participants = emptyList()) }
            return
        }
        // Member names keyed by user id, plus each peer's cached avatar path.
        val noteConversation =
            _uiState.value.note?.conversationId ?: _uiState.value.conversationId
        // With no conversation id, every participant gets a null name.
        val names = noteConversation?.let { memberNames(it) }.orEmpty()
        val avatars = mutableMapOf<String, String>()
        // A failed profile or media lookup leaves that peer without an avatar rather than failing
        // the refresh.
        for (peer in peers) {
            (identityRepository.cachedPeerProfile(peer.userId) as? AppResult.Success)?.value?.avatarMediaId?.let { id ->
                (media.cachedCopy(id) as? AppResult.Success)?.value?.let { avatars[peer.userId] = it }
            }
        }
        _uiState.update {
            it.copy(
                participants =
                    peers.map { p -> DrawingParticipant(p.userId, names[p.userId], avatars[p.userId]) }
            )
        }
    }

    /**
     * Re-check whether the current conversation has become inaccessible and keep the post error
     * hint in sync.
     */
    private suspend fun checkConversationAvailable() {
        val conversationId = _uiState.value.note?.conversationId ?: _uiState.value.conversationId ?: return
        // A failed cache read, or a conversation absent from the cache, counts as still available.
        val gone =
            (conversations.cachedConversations() as? AppResult.Success)?.value
                ?.firstOrNull { it.conversationId == conversationId }
                ?.inaccessible ?: false
        // Only a change of the flag writes state. When it turns false again, the existing
        // postError is kept, not cleared.
        if (gone != _uiState.value.conversationGone) {
            _uiState.update {
                it.copy(
                    conversationGone = gone,
                    postError =
                        if (gone) UiText.Res(R.string.canvas_conversation_gone) else it.postError,
                )
            }
        }
    }
}
