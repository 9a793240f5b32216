package app.pritanix.domain.identity

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Error code returned when a login targets an unverified email address. */
const val EMAIL_NOT_VERIFIED = "EMAIL_NOT_VERIFIED"

/**
 * Access to the signed-in user's identity, profile, peers and devices.
 */
interface IdentityRepository {
    /**
     * True while the device holds a live session.
     */
    val isRegistered: Flow<Boolean>

    /**
     * Signs in with a Google ID token.
     */
    suspend fun signInWithGoogle(googleIdToken: String): AppResult<Profile> = AppResult.Failure(DomainError.Unknown)

    /**
     * Creates an email/password account.
     */
    suspend fun registerAccount(
        displayName: String,
        email: String,
        password: String,
    ): AppResult<Profile>

    /** The email address still awaiting verification, or `null`. */
    suspend fun pendingVerification(): String? = null

    /** Completes the pending email verification. */
    suspend fun completeVerification(): AppResult<Profile> = AppResult.Failure(DomainError.Unknown)

    /**
     * Signs in with email and password.
     */
    suspend fun login(
        email: String,
        password: String,
    ): AppResult<Profile>

    /** Resends the verification mail. */
    suspend fun resendVerification(): AppResult<Unit> = AppResult.Failure(DomainError.Unknown)

    /** Drops the pending verification. */
    suspend fun abandonVerification() {}

    /**
     * No default body here, so every implementation must supply it. By contrast, cachedProfile's
     * default reports DomainError.Offline rather than a null success, so callers must treat that
     * failure apart from an empty cache.
     */
    suspend fun profile(): AppResult<Profile>

    /** The signed-in user's cached profile. */
    suspend fun cachedProfile(): AppResult<Profile?> = AppResult.Failure(DomainError.Offline)

    /**
     * Points the user's profile photo at [avatarMediaId] (or clears it). Returns the
     * refreshed profile.
     */
    suspend fun updateAvatar(avatarMediaId: String?): AppResult<Profile> = AppResult.Failure(DomainError.Offline)

    /**
     * Fetches a peer's display name and profile-photo reference.
     */
    suspend fun peerProfile(userId: String): AppResult<PeerProfile> = AppResult.Failure(DomainError.Offline)

    /** Returns a previously fetched peer profile, or `null` when none is known. */
    suspend fun cachedPeerProfile(userId: String): AppResult<PeerProfile?> = AppResult.Success(null)

    /**
     * The user ids of peers known locally.
     */
    suspend fun knownPeerIds(): List<String> = emptyList()

    /** Stores the user's display name. */
    suspend fun updateDisplayName(displayName: String): AppResult<Profile>

    /** Stores the name the user chose for this device. */
    suspend fun updateDeviceName(name: String): AppResult<Unit> = AppResult.Failure(DomainError.Offline)

    /** The user's devices, current device and revoked ones included. */
    suspend fun devices(): AppResult<List<DeviceSummary>>

    /** The devices last seen, or `null` if none are known. */
    suspend fun cachedDevices(): List<DeviceSummary>? = null

    /** Signs out. */
    suspend fun signOut(): AppResult<Unit> = AppResult.Success(Unit)

    /** Flags the session that needs a re-login. */
    val needsReauthentication: Flow<Boolean>
        get() = flowOf(false)
}
