/*
 * Serializable friend list; a payload with no friends field decodes to an empty list.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FriendListDto(val friends: List<FriendDto> = emptyList())
