/*
 * Serializable incoming and outgoing partner request lists; either list defaults to empty when
 * absent from the input.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PartnerRequestListDto(
    val incoming: List<PartnerRequestDto> = emptyList(),
    val outgoing: List<PartnerRequestDto> = emptyList(),
)
