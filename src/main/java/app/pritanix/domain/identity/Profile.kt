/*
 * The signed-in user's profile, with the avatar referenced by media id plus version.
 */
package app.pritanix.domain.identity

data class Profile(
    val userId: String,
    val displayName: String,
    val deviceId: String,
    val hasFcmToken: Boolean,
    val avatarMediaId: String? = null,
    val avatarVersion: Int = 0,
)
