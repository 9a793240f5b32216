/*
 * Runs a diagnostic screen for live sessions. It loads the user's profile and conversation list
 * once, keeps the user's options in a local state flow, and merges them with the controller's
 * diagnostics into the exposed UI state. Option setters update the local state, and some also push
 * the flag straight to the controller. Offer and answer start a session through the controller,
 * and ping sends one encoded envelope into the running session. Connecting and pinging do nothing
 * until a profile has loaded.
 */
package app.pritanix.feature.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.feature.live.wire.EnvelopeDto
import app.pritanix.feature.live.wire.StrokeCancelDto
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.UUID

class LiveDiagnosticViewModel @Inject constructor(
    private val identity: IdentityRepository,
    private val conversations: ConversationRepository,
    private val controller: LiveSessionController,
) : ViewModel() {
    private val local = MutableStateFlow(LiveDiagnosticUiState())
    /**
     * The diagnostics field always comes from the controller and overrides the local copy. The
     * combined flow stays active for 5 seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<LiveDiagnosticUiState> = combine(local, controller.diagnostics) { local, diagnostics ->
        local.copy(diagnostics = diagnostics)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LiveDiagnosticUiState())

    init {
        viewModelScope.launch {
            // A failed load gives a null profile or an empty list rather than an error. The first
            // conversation is preselected, or null when there are none.
            val profile = (identity.profile() as? AppResult.Success)?.value
            val list = (conversations.conversations() as? AppResult.Success)?.value.orEmpty()
            local.value = local.value.copy(profile = profile, conversations = list, selected = list.firstOrNull())
        }
    }

    fun select(conversation: Conversation) {
        local.value = local.value.copy(selected = conversation)
    }

    fun setJoinSessionId(value: String) {
        local.value = local.value.copy(joinSessionId = value.trim())
    }

    /**
     * Relay-only is only stored locally and is read when connect starts a session, unlike the
     * flags below, which reach the controller at once.
     */
    fun setRelayOnly(value: Boolean) {
        local.value = local.value.copy(relayOnly = value)
    }

    fun setAvoidRelay(value: Boolean) {
        local.value = local.value.copy(avoidRelay = value)
        controller.avoidRelay = value
    }

    fun setVerboseLogging(value: Boolean) {
        local.value = local.value.copy(verboseLogging = value)
        controller.verboseLogging = value
    }

    fun setForgeSignatures(value: Boolean) {
        local.value = local.value.copy(forgeSignatures = value)
        controller.forgeSignatures = value
    }

    fun offer() {
        connect(join = false)
    }

    fun answer() {
        connect(join = true)
    }

    /**
     * Returns silently without a profile or a selected conversation, or when joining with a blank
     * session id. Joining passes the trimmed id, and offering passes null.
     */
    private fun connect(join: Boolean) {
        val state = local.value
        val profile = state.profile ?: return
        val conversation = state.selected ?: return
        if (join && state.joinSessionId.isBlank()) return
        controller.start(
            conversation.conversationId,
            null,
            if (join) state.joinSessionId else null,
            profile.deviceId,
            profile.userId,
            state.relayOnly,
        )
    }

    fun ping() {
        val state = local.value
        val profile = state.profile ?: return
        // The session id comes from the controller's diagnostics, so nothing is sent while it has
        // none. The envelope carries a stroke cancel with the fixed stroke id "diagnostic" and a
        // fresh random message id.
        val sessionId = controller.diagnostics.value.sessionId ?: return
        controller.send(
            LiveProtocol.encode(
                EnvelopeDto(
                    protocolVersion = LiveProtocol.PROTOCOL_VERSION,
                    sessionId = sessionId,
                    senderUserId = profile.userId,
                    senderDeviceId = profile.deviceId,
                    messageId = UUID.randomUUID().toString(),
                    strokeCancel = StrokeCancelDto(strokeId = "diagnostic"),
                ),
            ),
        )
    }

    fun stop() {
        controller.stop()
    }
}
