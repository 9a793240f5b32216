package app.pritanix.feature.invitations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.environment.AppEnvironment
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.push.PushTokenRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnboardingViewModel @Inject constructor(
    private val identityRepository: IdentityRepository,
    private val pushTokenRepository: PushTokenRepository,
    environment: AppEnvironment? = null,
) : ViewModel() {

    /**
     * With no environment the client ID is null, and googleStarted always returns false.
     */
    private val _uiState = MutableStateFlow(OnboardingUiState(googleWebClientId = environment?.googleWebClientId))
    val uiState: StateFlow<OnboardingUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // This reads the current value once. Later changes to needsReauthentication are not
            // observed.
            if (identityRepository.needsReauthentication.first()) {
                _uiState.update { it.copy(login = true, needsReauthentication = true) }
            }
        }
        viewModelScope.launch {
            identityRepository.pendingVerification()?.let { pending ->
                _uiState.update { it.copy(verificationEmail = pending) }
            }
        }
    }

    /**
     * Input is cut to 80 characters. Each edit clears the error and message of the last attempt.
     */
    fun onDisplayNameChange(value: String) = _uiState.update { it.copy(displayName = value.take(80), error = null, message = null) }
    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value.take(254), error = null, message = null) }
    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value.take(1024), error = null, message = null) }
    /**
     * Ignored while a request runs, so the mode read by register cannot flip under it.
     */
    fun toggleLogin() = _uiState.update { if (it.registering) it else it.copy(login = !it.login, error = null, submitAttempted = false, message = null) }
    fun togglePasswordVisible() = _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }

    fun register() {
        _uiState.update { it.copy(submitAttempted = true) }
        // This snapshot is taken after submitAttempted is set, and the request sends it, so edits
        // made while the request runs are not sent.
        val state = _uiState.value
        // Returning here still leaves submitAttempted true, so field errors can show for an
        // invalid form.
        if (!state.canSubmit) return
        _uiState.update { it.copy(registering = true, error = null, googleStarting = false, message = null) }
        viewModelScope.launch {
            val result = if (state.login) {
                identityRepository.login(email = state.email, password = state.password)
            } else {
                identityRepository.registerAccount(
                    displayName = state.displayName,
                    email = state.email,
                    password = state.password,
                )
            }
            when (result) {
                is AppResult.Success -> signedIn()
                is AppResult.Failure -> if (result.error.isNotVerified) {
                    // An unverified account enters the verification gate.
                    _uiState.update { it.copy(password = "", verificationEmail = state.email.trim(), registering = false) }
                } else {
                    _uiState.update { it.copy(error = result.error, registering = false) }
                }
            }
        }
    }

    /**
     * Marks a Google sign-in as started when a web client ID is configured.
     * Returns whether it may proceed.
     */
    fun googleStarted(): Boolean {
        // Every GooglePick branch except a successful Token sets registering back to false. A
        // Token success reaches signedIn, which clears it too.
        if (_uiState.value.registering) return false
        if (_uiState.value.googleWebClientId == null) return false
        _uiState.update { it.copy(registering = true, error = null, googleStarting = true, message = null) }
        return true
    }

    /**
     * Handles the outcome of the account picker: stays silent on cancel,
     * explains a missing or failed Google account, and exchanges the
     * granted token for a session.
     */
    internal fun googlePicked(pick: GooglePick) {
        when (pick) {
            // A cancel clears the busy state without any message.
            GooglePick.Cancelled -> _uiState.update { it.copy(registering = false) }
            GooglePick.NoAccount -> _uiState.update {
                it.copy(
                    registering = false,
                    message = UiText.Res(R.string.account_error_google_no_account),
                )
            }
            GooglePick.Failed -> _uiState.update {
                it.copy(
                    registering = false,
                    message = UiText.Res(R.string.account_error_google_failed),
                )
            }
            is GooglePick.Token -> viewModelScope.launch {
                when (val result = identityRepository.signInWithGoogle(idToken = pick.idToken)) {
                    is AppResult.Success -> signedIn()
                    is AppResult.Failure -> _uiState.update {
                        it.copy(error = result.error, registering = false)
                    }
                }
            }
        }
    }

    fun checkVerified() {
        if (_uiState.value.registering) return
        // Stale resend and warning banners are dropped before each check.
        _uiState.update { it.copy(registering = true, error = null, notVerified = false, resent = false) }
        viewModelScope.launch {
            when (val result = identityRepository.completeVerification()) {
                is AppResult.Success -> signedIn()
                is AppResult.Failure -> _uiState.update {
                    if (result.error.isNotVerified) {
                        // Stay at the gate and show the verification warning.
                        it.copy(registering = false, notVerified = true)
                    } else {
                        it.copy(registering = false, error = result.error)
                    }
                }
            }
        }
    }

    fun resendVerification() {
        // Ignored while a request is running.
        if (_uiState.value.registering) return
        viewModelScope.launch {
            when (val result = identityRepository.resendVerification()) {
                is AppResult.Success -> _uiState.update {
                    it.copy(resent = true, notVerified = false, error = null)
                }
                is AppResult.Failure -> _uiState.update { it.copy(error = result.error) }
            }
        }
    }

    fun useAnotherEmail() {
        viewModelScope.launch {
            // The gate fields are cleared only after this call returns, and its result is not
            // checked.
            identityRepository.abandonVerification()
            // Leaving the gate clears its warnings.
            _uiState.update {
                it.copy(verificationEmail = null, resent = false, notVerified = false, error = null, submitAttempted = false)
            }
        }
    }

    private suspend fun signedIn() {
        // The token sync finishes before signedIn is set, so whatever reacts to signedIn sees it
        // only after syncToken returns.
        pushTokenRepository.syncToken()
        // Scrub the password once it has served its request.
        _uiState.update { it.copy(signedIn = true, registering = false, password = "", verificationEmail = null) }
    }
}
