package app.pritanix.data.repository

import app.pritanix.data.local.entity.CachedPeerProfileEntity
import app.pritanix.data.local.entity.CachedProfileEntity
import app.pritanix.domain.identity.PeerProfile
import app.pritanix.domain.identity.Profile

import kotlinx.serialization.json.Json

private const val INSTALLATION_CONFLICT = "INSTALLATION_CONFLICT"
private const val SIGN_OUT_NETWORK_WAIT_MILLIS = 3_000L

/** Ignores unknown keys when decoding device payloads. */
private val devicesJson = Json {
    // Payloads may carry fields the target classes lack without failing to decode.
    ignoreUnknownKeys = true
}

private fun PeerProfile.toCache(): CachedPeerProfileEntity = CachedPeerProfileEntity(
    userId = userId,
    displayName = displayName,
    avatarMediaId = avatarMediaId,
    avatarVersion = avatarVersion,
    updatedAtMillis = System.currentTimeMillis(),
)

private fun CachedPeerProfileEntity.toDomain(): PeerProfile = PeerProfile(
    userId = userId,
    displayName = displayName,
    avatarMediaId = avatarMediaId,
    avatarVersion = avatarVersion,
)

private fun Profile.toCache(): CachedProfileEntity = CachedProfileEntity(
    userId = userId,
    displayName = displayName,
    deviceId = deviceId,
    hasFcmToken = hasFcmToken,
    updatedAtMillis = System.currentTimeMillis(),
    avatarMediaId = avatarMediaId,
    avatarVersion = avatarVersion,
)

/**
 * hasFcmToken comes from the cache, so it can be stale until the profile is cached again.
 */
private fun CachedProfileEntity.toDomain(): Profile = Profile(
    userId = userId,
    displayName = displayName,
    deviceId = deviceId,
    hasFcmToken = hasFcmToken,
    avatarMediaId = avatarMediaId,
    avatarVersion = avatarVersion,
)
