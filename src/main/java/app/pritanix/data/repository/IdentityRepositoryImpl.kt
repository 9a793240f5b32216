package app.pritanix.data.repository

import app.pritanix.core.platform.androidDeviceName
import app.pritanix.data.identity.AccountProvider
import app.pritanix.data.identity.Enrollment
import app.pritanix.data.identity.IdentityKeySource
import app.pritanix.data.identity.LegacyCredentials
import app.pritanix.data.identity.SessionStore
import app.pritanix.data.local.dao.PeerProfileCacheDao
import app.pritanix.data.local.dao.ProfileCacheDao
import app.pritanix.data.local.entity.CachedPeerProfileEntity
import app.pritanix.data.local.entity.CachedProfileEntity
import app.pritanix.data.outbox.OutboxScheduler
import app.pritanix.data.preferences.AppPreferences
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.DeviceListDto
import app.pritanix.data.remote.dto.EnrollmentRequestDto
import app.pritanix.data.remote.dto.EnrollmentResponseDto
import app.pritanix.data.remote.dto.UpdateDeviceNameRequestDto
import app.pritanix.data.remote.dto.UpdateProfileRequestDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.identity.DeviceSummary
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.identity.LocalDataReset
import app.pritanix.domain.identity.PeerProfile
import app.pritanix.domain.identity.Profile
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * Account sign-in, installation enrollment and profile state, with local caches used when the
 * control plane cannot be reached.
 */
@Singleton
class IdentityRepositoryImpl @Inject constructor(
    internal val api: ControlPlaneApi,
    private val identityKey: IdentityKeySource,
    private val sessionStore: SessionStore,
    internal val legacy: LegacyCredentials,
    private val profileCache: ProfileCacheDao,
    private val peerProfileCache: PeerProfileCacheDao,
    private val localData: LocalDataReset,
    private val preferences: AppPreferences,
    private val firebase: AccountProvider,
    internal val pushTokens: PushTokenReset,
    private val outbox: OutboxScheduler,
    private val io: CoroutineDispatcher,
) : IdentityRepository {

    /**
     * Derived from every session snapshot, so it turns true as soon as an enrollment is saved and
     * false once the session store drops it on sign-out.
     */
    override val isRegistered: Flow<Boolean> =
        sessionStore.snapshots.map { it.enrollment != null }

    /**
     * Mirrors the session store's own flag and is not computed here.
     */
    override val needsReauthentication: Flow<Boolean> =
        sessionStore.snapshots.map { it.needsReauthentication }

    /**
     * Creating an account does not enroll: the address has to be verified first, so a successful
     * sign-up always ends in [notVerified].
     */
    override suspend fun registerAccount(
        displayName: String,
        email: String,
        password: String,
    ): AppResult<Profile> = withContext(io) {
        try {
            // Email and display name are trimmed before sign-up, but the password is passed as
            // typed.
            firebase.signUp(email.trim(), password, displayName.trim())
            notVerified()
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; turning it into a Failure
            // would let a cancelled caller keep going with an error result.
            if (e is CancellationException) throw e
            AppResult.Failure(e.toDomainError())
        }
    }

    override suspend fun login(email: String, password: String): AppResult<Profile> =
        withContext(io) {
            try {
                val verified = firebase.signIn(email.trim(), password)
                // Only a sign-in the provider reports as verified goes on to enroll; otherwise the
                // caller gets the same 403 failure as after sign-up.
                if (verified) enroll(forceRefresh = false) else notVerified()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                AppResult.Failure(e.toDomainError())
            }
        }

    override suspend fun signInWithGoogle(googleIdToken: String): AppResult<Profile> =
        withContext(io) {
            try {
                firebase.signInWithGoogle(googleIdToken)
                // Google sign-ins skip the verification step.
                enroll(forceRefresh = false)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                AppResult.Failure(e.toDomainError())
            }
        }

    override suspend fun profile(): AppResult<Profile> = withContext(io) {
        try {
            // Each field of the returned profile comes from the server response; the device fields
            // come from the nested device object.
            val dto = api.profile()
            val profile = Profile(
                dto.userId,
                dto.displayName,
                dto.device.deviceId,
                dto.device.hasFcmToken,
                dto.avatarMediaId,
                dto.avatarVersion,
            )
            // A failed cache write is ignored, so a good server response is still returned as
            // Success.
            runCatching { profileCache.upsert(profile.toCache()) }
            AppResult.Success(profile)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            val error = throwable.toDomainError()
            // Only an offline error falls back to the cache; any other error, such as a 401, is
            // returned as is even when a cached profile exists.
            if (error !is DomainError.Offline) {
                AppResult.Failure(error)
            } else {
                // A cache read that itself throws must not turn an "offline" into a worse error.
                val cached = runCatching { profileCache.find()?.toDomain() }.getOrNull()
                if (cached != null) AppResult.Success(cached) else AppResult.Failure(error)
            }
        }
    }

    override suspend fun cachedProfile(): AppResult<Profile> = withContext(io) {
        runCatching { profileCache.find()?.toDomain() }.fold(
            onSuccess = { cached ->
                if (cached != null) AppResult.Success(cached) else AppResult.Failure(DomainError.Offline)
            },
            onFailure = { AppResult.Failure(it.toDomainError()) },
        )
    }

    override suspend fun pendingVerification(): String? = withContext(io) {
        // An existing enrollment means there is no verification left to resume.
        if (sessionStore.enrollment() != null) {
            null
        } else {
            // Any failure reading the pending address yields null, the same as having nothing to
            // resume.
            runCatching { firebase.pendingEmail }.getOrNull()
        }
    }

    override suspend fun completeVerification(): AppResult<Profile> = withContext(io) {
        try {
            val verified = firebase.reload()
            if (verified) {
                // Force a fresh token now that the address is verified.
                enroll(forceRefresh = true)
            } else {
                notVerified()
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            AppResult.Failure(e.toDomainError())
        }
    }

    override suspend fun resendVerification(): AppResult<Unit> = withContext(io) {
        try {
            firebase.resendVerification()
            AppResult.Success(Unit)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            AppResult.Failure(e.toDomainError())
        }
    }

    override suspend fun abandonVerification() {
        // Errors from the provider's sign-out are swallowed, so abandoning never fails.
        withContext(io) { runCatching { firebase.signOut() } }
    }

    /**
     * Every path that stops at an unverified address returns this same 403 failure.
     */
    private fun notVerified(): AppResult<Profile> =
        AppResult.Failure(DomainError.Service(403, "EMAIL_NOT_VERIFIED"))

    /**
     * Enrolls this installation for the currently signed-in account. It gathers the uid, ID token,
     * previous owner, public key and installation id, calls the server (retrying once on a
     * conflict), then saves the enrollment and resets push and outbox state. A failure on the
     * retried call is not caught here and propagates to the caller's catch block.
     */
    private suspend fun enroll(forceRefresh: Boolean): AppResult<Profile> {
        // Without a signed-in account the user has to authenticate again.
        val uid = firebase.uid ?: return AppResult.Failure(reauthenticationRequired())
        val token = firebase.idToken(forceRefresh)

        // The previous owner decides below whether local data belongs to another account.
        val legacyDeviceId = legacy.legacyDeviceId()
        // The previous owner comes from the last saved enrollment; the cached profile's user id is
        // consulted only when a legacy device id exists. If both are missing, priorOwner is null
        // and any returned user id differs from it, so local data is wiped.
        val priorOwner = sessionStore.lastEnrollment()?.userId
            ?: legacyDeviceId?.let { runCatching { profileCache.find()?.userId }.getOrNull() }
        val publicKey = identityKey.identityPublicKeyBase64()
        val installationId = sessionStore.installationId(legacyDeviceId)

        // The nested function captures the token and public key, so the retry reuses them and
        // changes only the installation id.
        suspend fun attempt(installationId: String): EnrollmentResponseDto =
            api.enrollInstallation(
                "Bearer $token",
                EnrollmentRequestDto(
                    installationId = installationId,
                    identityPublicKey = publicKey,
                    deviceName = androidDeviceName(),
                    displayName = firebase.displayName,
                ),
            )

        val response = try {
            attempt(installationId)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            val error = throwable.toDomainError()
            // Non-service errors and service errors with any other code end enrollment here
            // without a retry.
            if ((error as? DomainError.Service)?.code != INSTALLATION_CONFLICT) {
                return AppResult.Failure(error)
            }
            // An installation conflict is retried once under a freshly minted installation id.
            attempt(sessionStore.newInstallationId())
        }

        // The signed-in account changed while enrolling.
        if (firebase.uid != uid) return AppResult.Failure(reauthenticationRequired())
        // Local data of a different account is wiped before the new enrollment is saved.
        if (priorOwner != response.userId) localData.wipe()
        // This runs after the wipe, so the new enrollment is never stored beside another account's
        // local data.
        sessionStore.saveEnrollment(Enrollment(uid, response.userId, response.deviceId))
        // The legacy identifier is no longer needed once this install is enrolled.
        legacy.clear()
        // The record of submitted push tokens is cleared first, with failures ignored. The resync
        // and send scheduling after it are not wrapped, so their exceptions reach the caller's
        // catch block.
        runCatching { preferences.clearFcmTokenSubmission() }
        pushTokens.resync()
        outbox.scheduleSend()
        // The enrollment response has no avatar data, so the avatar fields take Profile's defaults
        // until profile() refreshes the cache; hasFcmToken is false because push tokens were just
        // reset.
        val profile = Profile(
            userId = response.userId,
            displayName = response.displayName,
            deviceId = response.deviceId,
            hasFcmToken = false,
        )
        runCatching { profileCache.upsert(profile.toCache()) }
        return AppResult.Success(profile)
    }

    /**
     * Used both when no uid is signed in and when the uid changed during enrollment.
     */
    private fun reauthenticationRequired(): DomainError.Service =
        DomainError.Service(401, "REAUTHENTICATION_REQUIRED")

    override suspend fun signOut(): AppResult<Unit> = withContext(io) {
        // Server-side cleanup is best-effort and bounded so a dead network cannot hold up signing out.
        if (sessionStore.enrollment() != null) {
            // The cleanup receives this repository itself, and its result, or null on timeout, is
            // discarded.
            withTimeoutOrNull(LOGOUT_CLEANUP_TIMEOUT_MS) {
                SignOutClearFcmToken(this@IdentityRepositoryImpl).run()
            }
        }
        // The session is marked as signing out before local data is wiped; its state is cleared
        // only at the very end.
        sessionStore.beginSignOut()
        localData.wipe()
        runCatching { firebase.signOut() }
        withTimeoutOrNull(LOGOUT_CLEANUP_TIMEOUT_MS) {
            runCatching { firebase.signOut() }
        }
        legacy.clear()
        // Clearing the session drops the enrollment, which makes isRegistered emit false.
        sessionStore.clear()
        // Sign-out always reports success; each cleanup step before this is either bounded or has
        // its errors ignored.
        AppResult.Success(Unit)
    }

    override suspend fun devices(): AppResult<List<DeviceSummary>> = withContext(io) {
        try {
            val list = api.listDevices()
            runCatching {
                // The raw device list is stored as JSON so that cachedDevices can rebuild it
                // offline; a failed write does not fail the call.
                preferences.setDevicesJson(devicesJson.encodeToString(DeviceListDto.serializer(), list))
            }
            AppResult.Success(list.toDomain())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            AppResult.Failure(e.toDomainError())
        }
    }

    override suspend fun cachedDevices(): List<DeviceSummary>? = withContext(io) {
        runCatching {
            // Only the first stored value is read. A missing value, or any read or decode failure,
            // yields null.
            preferences.devicesJson.first()
                ?.let { devicesJson.decodeFromString(DeviceListDto.serializer(), it).toDomain() }
        }.getOrNull()
    }

    /**
     * A device list is mapped one to one, keeping revoked devices and the current-device flag.
     */
    private fun DeviceListDto.toDomain(): List<DeviceSummary> =
        devices.map { DeviceSummary(it.deviceId, it.name, it.createdAt, it.revokedAt, it.current) }

    override suspend fun updateDisplayName(displayName: String): AppResult<Profile> =
        withContext(io) {
            try {
                api.updateProfile(UpdateProfileRequestDto(displayName.trim()))
                // The result comes from a fresh profile(), so if that read goes offline after a
                // successful update, the caller may receive the older cached profile.
                profile()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                AppResult.Failure(e.toDomainError())
            }
        }

    override suspend fun updateAvatar(avatarMediaId: String?): AppResult<Profile> =
        withContext(io) {
            try {
                // A null id clears the avatar.
                if (avatarMediaId == null) {
                    // A null id sends removeAvatar rather than a null avatarMediaId.
                    api.updateProfile(UpdateProfileRequestDto(removeAvatar = true))
                } else {
                    api.updateProfile(UpdateProfileRequestDto(avatarMediaId = avatarMediaId))
                }
                // As with the display name, the result is re-fetched and can fall back to a cached
                // profile that predates this change.
                profile()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                AppResult.Failure(e.toDomainError())
            }
        }

    override suspend fun peerProfile(userId: String): AppResult<PeerProfile> = withContext(io) {
        try {
            val dto = api.userProfile(userId)
            val profile = PeerProfile(dto.userId, dto.displayName, dto.avatarMediaId, dto.avatarVersion)
            // As with the own profile, a failed cache write does not fail the fetch. However,
            // unlike profile(), there is no offline fallback here.
            runCatching { peerProfileCache.upsert(profile.toCache()) }
            AppResult.Success(profile)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            AppResult.Failure(e.toDomainError())
        }
    }

    override suspend fun cachedPeerProfile(userId: String): AppResult<PeerProfile?> = withContext(io) {
        // Unlike cachedProfile, a missing entry is Success(null) rather than an Offline failure.
        runCatching { peerProfileCache.find(userId)?.toDomain() }.fold(
            onSuccess = { cached -> AppResult.Success(cached) },
            onFailure = { AppResult.Failure(it.toDomainError()) },
        )
    }

    override suspend fun knownPeerIds(): List<String> = withContext(io) {
        // A failed cache read yields an empty list rather than an error.
        runCatching { peerProfileCache.all().map { it.userId } }.getOrDefault(emptyList())
    }

    override suspend fun updateDeviceName(name: String): AppResult<Unit> = withContext(io) {
        try {
            // The name is trimmed, and the call succeeds with Unit because the response is not
            // used.
            api.updateDeviceName(UpdateDeviceNameRequestDto(name.trim()))
            AppResult.Success(Unit)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            AppResult.Failure(e.toDomainError())
        }
    }
}

/**
 * Bounds each timed sign-out step; with both bounded steps, sign-out waits at most about 6 seconds
 * on them.
 */
private const val LOGOUT_CLEANUP_TIMEOUT_MS = 3_000L

/**
 * Compared against the service error code in enroll to decide whether a single retry happens.
 */
private const val INSTALLATION_CONFLICT = "INSTALLATION_CONFLICT"
private const val SIGN_OUT_NETWORK_WAIT_MILLIS = 3_000L

/** Ignores unknown keys when decoding device payloads. */
private val devicesJson = Json {
    ignoreUnknownKeys = true
}

/**
 * cachedAt is stamped with the wall-clock time of the conversion, not the time of the server
 * response.
 */
private fun PeerProfile.toCache(): CachedPeerProfileEntity = CachedPeerProfileEntity(
    userId = userId,
    displayName = displayName,
    avatarMediaId = avatarMediaId,
    avatarVersion = avatarVersion,
    cachedAt = System.currentTimeMillis(),
)

/**
 * cachedAt is dropped, since the domain peer profile has no timestamp.
 */
private fun CachedPeerProfileEntity.toDomain(): PeerProfile = PeerProfile(
    userId = userId,
    displayName = displayName,
    avatarMediaId = avatarMediaId,
    avatarVersion = avatarVersion,
)

/**
 * Writes every profile field, including null avatar values, along with the current wall-clock
 * time.
 */
private fun Profile.toCache(): CachedProfileEntity = CachedProfileEntity(
    userId = userId,
    displayName = displayName,
    deviceId = deviceId,
    hasFcmToken = hasFcmToken,
    cachedAt = System.currentTimeMillis(),
    avatarMediaId = avatarMediaId,
    avatarVersion = avatarVersion,
)

/**
 * This is the inverse of toCache apart from cachedAt, which is discarded.
 */
private fun CachedProfileEntity.toDomain(): Profile = Profile(
    userId = userId,
    displayName = displayName,
    deviceId = deviceId,
    hasFcmToken = hasFcmToken,
    avatarMediaId = avatarMediaId,
    avatarVersion = avatarVersion,
)
