/*
 * Serializable record pairing an integer index with a StrokeDto for kotlinx.serialization.
 */
package app.pritanix.data.drawing

import kotlinx.serialization.Serializable

@Serializable
data class ErasedStrokeDto(
    val index: Int,
    val stroke: StrokeDto,
)
