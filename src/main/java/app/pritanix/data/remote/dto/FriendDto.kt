/*
 * Serializable friend entry in which only userId and displayName must be present.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Missing relationship fields decode to their defaults: an empty id, type FRIEND, and since 0.
 */
@Serializable
data class FriendDto(
    val userId: String,
    val displayName: String,
    val relationshipId: String = "",
    val relationshipType: String = "FRIEND",
    val since: Long = 0L,
)
