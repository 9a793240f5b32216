/*
 * Groups friend requests into incoming and outgoing lists, either decoding as empty when its key
 * is absent.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestListDto(
    val incoming: List<FriendRequestDto> = emptyList(),
    val outgoing: List<FriendRequestDto> = emptyList()
)
