/*
 * Holds the settings screen state in one StateFlow and fills it from the identity, photo, media
 * and outbox repositories. Most actions set a busy flag and clear the error synchronously, then
 * finish in a viewModelScope coroutine that writes either the returned value or the failure's
 * error back into the state. refresh runs at construction and shows cached profile and devices
 * before the fresh ones. The avatar path is derived from the profile's avatarMediaId, so it can
 * only be resolved once a profile is in state. The flags savingAvatar, savingName and signingOut
 * make repeated calls return early while a request is in flight.
 */
package app.pritanix.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.platform.androidDeviceName
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.photo.PhotoRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Settings: profile, avatar, devices, and sign out. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val identityRepository: IdentityRepository,
    private val photoRepository: PhotoRepository,
    private val mediaRepository: MediaRepository,
    private val outbox: OutboxRepository,
) : ViewModel() {

    /**
     * The only mutable state; every method changes it through update, so each change produces a
     * copy of the whole SettingsUiState.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Loading begins as soon as the view model is created.
     */
    init {
        refresh()
    }

    /**
     * Load the profile and devices. Cached values surface first and the
     * avatar then resolves from the local cache only. Once the fresh reads
     * have returned, this device is named if it has no name yet and the
     * avatar may be downloaded.
     */
    fun refresh() {
        // loading is set before the coroutine starts, so progress shows at once, and clearing
        // error drops any message left by an earlier action.
        _uiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            (identityRepository.cachedProfile() as? AppResult.Success)?.value?.let { cached ->
                _uiState.update { it.copy(profile = cached) }
            }
            // Unlike cachedProfile this yields the list or null rather than an AppResult, so an
            // empty cache simply leaves devices as they were.
            identityRepository.cachedDevices()?.let { cached ->
                _uiState.update { it.copy(devices = cached) }
            }
            // Runs after the cached profile is in state because it reads avatarMediaId from there;
            // download = false limits this pass to cachedCopy.
            resolveAvatarPath(download = false)
            // The two fresh reads run one after the other, not in parallel.
            val freshProfile = identityRepository.profile()
            val freshDevices = identityRepository.devices()
            // Each fresh value replaces the state only on success, otherwise the cached value
            // stays; the error is the profile failure if any, else the devices failure, so when
            // both fail only the profile error is kept.
            _uiState.update {
                it.copy(
                    loading = false,
                    profile = (freshProfile as? AppResult.Success)?.value ?: it.profile,
                    devices = (freshDevices as? AppResult.Success)?.value ?: it.devices,
                    error = (freshProfile as? AppResult.Failure)?.error
                        ?: (freshDevices as? AppResult.Failure)?.error,
                )
            }
            // Must follow the update above because it searches the fresh device list for the
            // current device.
            nameThisDeviceIfUnnamed()
            // This pass may also call localCopy when cachedCopy has nothing, using the avatar id
            // from the fresh profile.
            resolveAvatarPath(download = true)
        }
    }

    private suspend fun resolveAvatarPath(download: Boolean = true) {
        // With no profile or no avatar id, avatarPath is left as it is, not cleared.
        val id = _uiState.value.profile?.avatarMediaId ?: return
        (mediaRepository.cachedCopy(id) as? AppResult.Success)?.value?.let { path ->
            _uiState.update { it.copy(avatarPath = path) }
            // This return exits resolveAvatarPath from inside the let, so a cached hit never
            // reaches localCopy.
            return
        }
        if (!download) return
        (mediaRepository.localCopy(id) as? AppResult.Success)?.value?.let { path ->
            _uiState.update { it.copy(avatarPath = path) }
        }
    }

    /** Imports the picked file, uploads it as a media object and binds it
     * to the profile. On any failure the avatar is left unchanged. */
    fun setAvatar(sourceRef: String) {
        // Ignores a second pick while one is in flight; every exit path below resets savingAvatar.
        if (_uiState.value.savingAvatar) return
        _uiState.update { it.copy(savingAvatar = true, error = null) }
        viewModelScope.launch {
            // Each step stops at the first failure: it clears savingAvatar, stores that failure's
            // error and leaves the coroutine, so the profile is untouched.
            val imported = photoRepository.import(sourceRef)
            val photo = (imported as? AppResult.Success)?.value
                ?: run {
                    _uiState.update {
                        it.copy(savingAvatar = false, error = (imported as? AppResult.Failure)?.error)
                    }
                    return@launch
                }
            // The stored file path is needed because upload takes a local path, not the photo id.
            val pathResult = photoRepository.path(photo.photoId)
            val path = (pathResult as? AppResult.Success)?.value
                ?: run {
                    _uiState.update {
                        it.copy(savingAvatar = false, error = (pathResult as? AppResult.Failure)?.error)
                    }
                    return@launch
                }
            // The MIME type is always sent as image/jpeg; width and height come from the imported
            // photo.
            val upload = mediaRepository.upload(
                localPath = path,
                mimeType = "image/jpeg",
                width = photo.widthPx,
                height = photo.heightPx,
            )
            // Upload failure leaves the old avatar intact.
            val mediaId = (upload as? AppResult.Success)?.value?.mediaId
                ?: run {
                    _uiState.update {
                        it.copy(savingAvatar = false, error = (upload as? AppResult.Failure)?.error)
                    }
                    return@launch
                }
            // Only a successful bind changes the profile, and the returned profile carries the new
            // avatarMediaId.
            when (val bound = identityRepository.updateAvatar(mediaId)) {
                is AppResult.Success -> {
                    _uiState.update {
                        it.copy(profile = bound.value, savingAvatar = false)
                    }
                    // Uses the default download = true, so the new avatar may be fetched via
                    // localCopy when it is not cached.
                    resolveAvatarPath()
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(savingAvatar = false, error = bound.error)
                }
            }
        }
    }

    /** Removes the avatar binding from the profile and clears the local
     * avatar path. */
    fun removeAvatar() {
        if (_uiState.value.savingAvatar) return
        _uiState.update { it.copy(savingAvatar = true, error = null) }
        viewModelScope.launch {
            // Passing null unbinds the avatar; avatarPath is cleared here because
            // resolveAvatarPath returns early on a null id and would keep the old path.
            when (val bound = identityRepository.updateAvatar(null)) {
                is AppResult.Success -> _uiState.update {
                    it.copy(
                        profile = bound.value,
                        avatarPath = null,
                        savingAvatar = false,
                    )
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(savingAvatar = false, error = bound.error)
                }
            }
        }
    }

    /** Gives this device the platform device name when it has no name yet,
     * then reloads the device list. */
    private suspend fun nameThisDeviceIfUnnamed() {
        // Nothing is named when no device is marked current.
        val current = _uiState.value.devices.find { it.current } ?: return
        if (!current.name.isNullOrBlank()) return
        // A null platform name leaves the device unnamed.
        val name = androidDeviceName() ?: return
        // A failed rename stops here without setting error, so it stays silent.
        if (identityRepository.updateDeviceName(name) !is AppResult.Success) return
        (identityRepository.devices() as? AppResult.Success)?.value?.let { fresh ->
            _uiState.update { it.copy(devices = fresh) }
        }
    }

    fun startEditingName() {
        // A non-null nameDraft means editing is open; it starts from the current display name, or
        // empty when there is no profile.
        _uiState.update { it.copy(nameDraft = it.profile?.displayName.orEmpty(), error = null) }
    }

    fun updateNameDraft(value: String) {
        _uiState.update { it.copy(nameDraft = value) }
    }

    fun cancelEditingName() {
        // null closes the editor and discards the draft.
        _uiState.update { it.copy(nameDraft = null) }
    }

    fun saveName() {
        // The draft is trimmed, so "  Sam " is saved as "Sam" and "   " becomes empty and sends
        // nothing.
        val name = _uiState.value.nameDraft?.trim().orEmpty()
        if (name.isEmpty() || _uiState.value.savingName) return
        _uiState.update { it.copy(savingName = true, error = null) }
        viewModelScope.launch {
            when (val result = identityRepository.updateDisplayName(name)) {
                is AppResult.Success -> _uiState.update {
                    // Success closes the editor; on failure the draft is kept so it can be saved
                    // again.
                    it.copy(profile = result.value, nameDraft = null, savingName = false)
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(savingName = false, error = result.error)
                }
            }
        }
    }

    /** Shows the sign-out confirmation, flagging whether the outbox still
     * holds pending items (assumed so when that can't be read). */
    fun requestSignOut() {
        // Not asked again while a sign-out is running.
        if (_uiState.value.signingOut) return
        viewModelScope.launch {
            // Only the first emission of pending() is read, and any exception counts as unsent
            // work.
            val unsent = runCatching {
                outbox.pending().first().isNotEmpty()
            }.getOrDefault(true)
            // confirmingSignOut opens the confirmation and unsentWork carries the pending-outbox
            // flag for it.
            _uiState.update { it.copy(confirmingSignOut = true, unsentWork = unsent) }
        }
    }

    fun dismissSignOut() {
        // The confirmation cannot be closed mid sign-out.
        if (_uiState.value.signingOut) return
        _uiState.update { it.copy(confirmingSignOut = false) }
    }

    fun signOut() {
        if (_uiState.value.signingOut) return
        _uiState.update { it.copy(signingOut = true, error = null) }
        viewModelScope.launch {
            // On failure the confirmation stays open with the error so sign-out can be retried; on
            // success it closes.
            when (val result = identityRepository.signOut()) {
                is AppResult.Success -> _uiState.update {
                    it.copy(
                        signingOut = false,
                        confirmingSignOut = false,
                        error = null,
                    )
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(
                        signingOut = false,
                        confirmingSignOut = true,
                        error = result.error,
                    )
                }
            }
        }
    }
}
