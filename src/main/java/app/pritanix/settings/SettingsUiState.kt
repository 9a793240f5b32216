package app.pritanix.settings

import app.pritanix.domain.error.DomainError
import app.pritanix.domain.identity.DeviceSummary
import app.pritanix.domain.identity.Profile

/**
 * UI state of the settings surface: the signed-in account's profile and its device list, plus the sign-out
 * confirmation prompt with its unsent-work warning, and a signing-out flag for the visible wait.
 */
data class SettingsUiState(
    val loading: Boolean = true,
    val profile: Profile? = null,
    val devices: List<DeviceSummary> = emptyList(),
    /** True while the user is confirming sign-out. */
    val confirmingSignOut: Boolean = false,
    /** Whether there is unsent work to warn about in the sign-out confirmation. */
    val unsentWork: Boolean = false,
    /** True while the confirmed sign-out is in flight. */
    val signingOut: Boolean = false,
    /** The in-progress edit of the display name; null when not editing. */
    val nameDraft: String? = null,
    /** True while a display-name update is in flight. */
    val savingName: Boolean = false,
    /** The chosen avatar image's file path. */
    val avatarPath: String? = null,
    /** True while an avatar upload is in flight. */
    val savingAvatar: Boolean = false,
    val error: DomainError? = null,
) {
    /** The devices that have not been revoked. */
    val activeDevices: List<DeviceSummary> get() = devices.filter { !it.revoked }
}
