package app.pritanix.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.pritanix.data.push.LiveInviteCoordinator
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.feature.live.LiveSessionController

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Takes up the invitation behind a tapped live-invite notification.
 *
 * It answers from a session prepared for the invitation when there is one;
 * otherwise it resolves the invitation to its room, fetches the ICE set
 * concurrently, and hands the answer to [LiveSessionController].
 */
class LiveInviteJoinViewModel @Inject constructor(
    private val coordinator: LiveInviteCoordinator,
    private val controller: LiveSessionController,
    private val identity: IdentityRepository,
    private val invites: LiveInviteRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<LiveInviteJoinState>(LiveInviteJoinState.Joining)
    val state: StateFlow<LiveInviteJoinState> = _state.asStateFlow()

    private var joinJob: Job? = null

    fun join(inviteId: String) {
        // Only the first call while the state is Joining does anything. Once Ready or Unavailable
        // is set, or while a join is still running, later calls return here.
        if (_state.value != LiveInviteJoinState.Joining || joinJob?.isActive == true) return
        joinJob = viewModelScope.launch {
            // The cached profile is tried first and the fetched one only if that fails. If both
            // fail, profile stays null and no prepared answer is attempted.
            val profile = (identity.cachedProfile() as? AppResult.Success)?.value
                ?: (identity.profile() as? AppResult.Success)?.value

            // The call may have been built already, so answer from the
            // standing session instead of repeating the exchange.
            val prepared = profile
                ?.let { controller.answerPreparedInvite(inviteId, it.userId, it.deviceId) }
            if (prepared != null) {
                // Only the first eight characters of the id are logged, or all of it if shorter.
                println("NibiLive: invitation ${inviteId.take(8)} answered from the half built when it arrived")
                // Clear the tray entry for the call that was just taken.
                coordinator.dismiss(inviteId)
                _state.value = LiveInviteJoinState.Ready(prepared.conversationId, prepared.noteId)
                return@launch
            }
            println("NibiLive: invitation ${inviteId.take(8)} answered from scratch, nothing was prepared for it")

            // The ICE fetch carries no dependency on resolution, so it runs
            // alongside it.
            val iceDeferred = async { (invites.ice(inviteId) as? AppResult.Success)?.value }
            // A failed resolution ends the attempt as Unavailable without waiting for the ICE
            // result.
            val resolved = when (val result = coordinator.resolve(inviteId)) {
                is AppResult.Success -> result.value
                is AppResult.Failure -> {
                    _state.value = LiveInviteJoinState.Unavailable(unavailableText(result.error))
                    return@launch
                }
            }
            val me = profile
            if (me != null) {
                // The ICE result is awaited only when there is a profile to answer with.
                val ice = iceDeferred.await()
                controller.answerInvite(
                    invite = resolved,
                    localUserId = me.userId,
                    localDeviceId = me.deviceId,
                    relayOnly = false,
                    // A failed fetch leaves this null.
                    prefetchedIce = ice,
                )
            }
            // With no local account there is nothing to sign a join with, so
            // the note just opens.
            _state.value = LiveInviteJoinState.Ready(resolved.conversationId, resolved.noteId)
        }
    }
}
