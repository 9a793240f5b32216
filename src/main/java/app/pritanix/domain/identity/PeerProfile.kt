package app.pritanix.domain.identity

/**
 * Another user's display name and profile-photo reference. The avatar is referenced by
 * media id plus version.
 */
data class PeerProfile(
    val userId: String,
    val displayName: String,
    val avatarMediaId: String? = null,
    val avatarVersion: Int = 0,
)
