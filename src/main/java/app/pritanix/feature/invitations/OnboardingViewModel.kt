/*
 * Drives the account screen by holding one OnboardingUiState in a MutableStateFlow and moving it
 * through field edits, password or Google sign-in and registration, and an email-verification
 * gate. Each network action sets registering before launching a coroutine and clears it on every
 * outcome, so registering also serves as a busy latch for the guards in toggleLogin,
 * googleStarted, checkVerified, resendVerification and, through canSubmit, register. Every success
 * path ends in signedIn. Failures are stored in error and worded later by describeAccountError,
 * except that an EMAIL_NOT_VERIFIED service error opens or keeps the verification gate instead.
 */
package app.pritanix.feature.invitations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.environment.AppEnvironment
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.push.PushTokenRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class OnboardingViewModel @Inject constructor(
    private val identityRepository: IdentityRepository,
    private val pushTokenRepository: PushTokenRepository,
    environment: AppEnvironment? = null,
) : ViewModel() {

    /**
     * The Google client id is read once here; with a null environment it stays null, and
     * googleStarted then refuses to start.
     */
    private val _uiState = MutableStateFlow(OnboardingUiState(googleWebClientId = environment?.googleWebClientId))
    val uiState: StateFlow<OnboardingUiState> = _uiState.asStateFlow()

    /**
     * The two init coroutines run independently, so either update may land first; they touch
     * different fields.
     */
    init {
        viewModelScope.launch {
            // Only the first emission is read, so a later change to needsReauthentication does not
            // switch the mode.
            if (identityRepository.needsReauthentication.first()) {
                _uiState.update { it.copy(login = true, reauthenticating = true) }
            }
        }
        viewModelScope.launch {
            // A pending address from the repository reopens the verification gate on a fresh
            // screen.
            identityRepository.pendingVerification()?.let { pending ->
                _uiState.update { it.copy(verifyingEmail = pending) }
            }
        }
    }

    /**
     * Each edit clears error and notice so a stale message goes away as the user types; an
     * 81-character name is cut to 80, the same as MAX_DISPLAY_NAME.
     */
    fun onDisplayNameChange(value: String) = _uiState.update { it.copy(displayName = value.take(80), error = null, notice = null) }
    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value.take(254), error = null, notice = null) }
    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value.take(1024), error = null, notice = null) }
    /**
     * Ignored while a request runs; resetting submitAttempted keeps the other mode's field errors
     * hidden until the next tap.
     */
    fun toggleLogin() = _uiState.update { if (it.registering) it else it.copy(login = !it.login, error = null, submitAttempted = false, notice = null) }
    fun togglePasswordVisible() = _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }

    fun register() {
        // Set before the check so field errors show even when canSubmit rejects this tap.
        _uiState.update { it.copy(submitAttempted = true) }
        // A snapshot: the request uses these credentials even if the fields change while it runs.
        val state = _uiState.value
        if (!state.canSubmit) return
        // With registering true, canSubmit turns false, so a second tap returns early.
        _uiState.update { it.copy(registering = true, error = null, viaGoogle = false, notice = null) }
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
                is AppResult.Failure -> if (result.error.isNotVerified()) {
                    // An unverified account enters the verification gate.
                    _uiState.update { it.copy(password = "", verifyingEmail = state.email.trim(), registering = false) }
                } else {
                    // viaGoogle was reset at submit, so describeAccountError uses the form wording
                    // with this state's login flag.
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
        // Returns false without touching state while busy or when no client id is set; on true,
        // registering stays set until googlePicked handles the result.
        if (_uiState.value.registering) return false
        if (_uiState.value.googleWebClientId == null) return false
        _uiState.update { it.copy(registering = true, error = null, viaGoogle = true, notice = null) }
        return true
    }

    /**
     * Handles the outcome of the account picker: stays silent on cancel,
     * explains a missing or failed Google account, and exchanges the
     * granted token for a session.
     */
    internal fun googlePicked(pick: GooglePick) {
        when (pick) {
            // A cancel only clears the busy flag and shows nothing.
            GooglePick.Cancelled -> _uiState.update { it.copy(registering = false) }
            // Picker problems go into notice, which errorMessage shows ahead of error.
            GooglePick.NoAccount -> _uiState.update {
                it.copy(
                    registering = false,
                    notice = UiText.Res(R.string.account_error_google_no_account),
                )
            }
            GooglePick.Failed -> _uiState.update {
                it.copy(
                    registering = false,
                    notice = UiText.Res(R.string.account_error_google_failed),
                )
            }
            is GooglePick.Token -> viewModelScope.launch {
                // viaGoogle is still true from googleStarted, so a failure gets Google wording,
                // e.g. status 409 maps to account_error_google_password.
                when (val result = identityRepository.signInWithGoogle(googleIdToken = pick.idToken)) {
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
        // Earlier warnings and the resent confirmation are cleared before asking again.
        _uiState.update { it.copy(registering = true, error = null, notVerifiedYet = false, resent = false) }
        viewModelScope.launch {
            when (val result = identityRepository.completeVerification()) {
                is AppResult.Success -> signedIn()
                is AppResult.Failure -> _uiState.update {
                    // Still unverified keeps the gate open and raises notVerifiedYet rather than
                    // an error.
                    if (result.error.isNotVerified()) {
                        // Stay at the gate and show the verification warning.
                        it.copy(registering = false, notVerifiedYet = true)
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
        // An old error stays visible until the resend succeeds.
        _uiState.update { it.copy(registering = true) }
        viewModelScope.launch {
            when (val result = identityRepository.resendVerification()) {
                is AppResult.Success -> _uiState.update {
                    // Success swaps the not-verified warning for the resent confirmation.
                    it.copy(resent = true, notVerifiedYet = false, error = null, registering = false)
                }
                is AppResult.Failure -> _uiState.update { it.copy(error = result.error, registering = false) }
            }
        }
    }

    fun useAnotherEmail() {
        viewModelScope.launch {
            // There is no busy guard, and the gate fields are reset only after abandonVerification
            // returns.
            identityRepository.abandonVerification()
            // Leaving the gate clears its warnings.
            _uiState.update {
                it.copy(verifyingEmail = null, resent = false, notVerifiedYet = false, error = null, submitAttempted = false)
            }
        }
    }

    /**
     * Shared end of register, googlePicked and checkVerified; clearing verifyingEmail closes the
     * gate.
     */
    private suspend fun signedIn() {
        // The token sync finishes before registered is set, so whatever reacts to registered sees it
        // only after syncToken returns.
        pushTokenRepository.syncToken()
        // Scrub the password once it has served its request.
        _uiState.update { it.copy(registered = true, registering = false, password = "", verifyingEmail = null) }
    }
}

/**
 * Only a Service error with exactly this code counts; an Offline error, for example, never opens
 * the gate.
 */
internal fun DomainError.isNotVerified(): Boolean =
    this is DomainError.Service && code == "EMAIL_NOT_VERIFIED"

internal fun describeAccountError(
    error: DomainError,
    login: Boolean,
    viaGoogle: Boolean = false,
): UiText {
    // Google-specific rules are tried first and anything else falls through to the form mapping,
    // e.g. viaGoogle with status 401 gives account_error_google_failed, while a 401 on the
    // password form in login mode gives account_error_wrong_login.
    val id = when {
        // A Google failure words for the call that actually ran, not the password form.
        viaGoogle && error is DomainError.Service &&
            (error.code == "EMAIL_IN_USE" || error.status == 409) ->
            R.string.account_error_google_password
        viaGoogle && error is DomainError.Service && error.status == 401 ->
            R.string.account_error_google_failed
        else -> formErrorText(error, login)
    }
    return UiText.Res(id)
}

/**
 * Branch order decides overlaps: a 409 whose code is VALIDATION_ERROR maps to email_in_use, since
 * that branch comes first.
 */
private fun formErrorText(error: DomainError, login: Boolean): Int = when (error) {
    is DomainError.Offline -> R.string.account_error_offline

    is DomainError.Service -> when {
        // Login names the wrong password or unknown account without saying which.
        error.code == "INVALID_LOGIN" || (login && error.status == 401) -> R.string.account_error_wrong_login
        // An occupied address, by code or 409 status.
        error.code == "EMAIL_IN_USE" || error.status == 409 -> R.string.account_error_email_in_use
        // Checked before the 400 branch; a 401 outside login mode reaches none of these and ends
        // as generic.
        error.status == 429 -> R.string.account_error_too_many
        error.code == "VALIDATION_ERROR" || error.status == 400 -> R.string.account_error_check_details
        // Any status from 500 up, e.g. 503, maps to the server message; a 404 falls to generic.
        error.status >= 500 -> R.string.account_error_server
        else -> R.string.account_error_generic
    }

    is DomainError.Storage -> R.string.account_error_storage
    is DomainError.Malformed,
    is DomainError.Unknown,
    -> R.string.account_error_generic
}
