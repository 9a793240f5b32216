/*
 * Unannotated data class holding a user's display name, avatar reference and cache time.
 */
package app.pritanix.data.local.entity

data class CachedPeerProfileEntity(
    val userId: String,
    val displayName: String,
    val avatarMediaId: String?,
    val avatarVersion: Int,
    val cachedAt: Long,
)
