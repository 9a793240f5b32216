/*
 * Serializable media description: MIME type, byte size, pixel dimensions and SHA-256 text.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateUploadRequestDto(
    val mimeType: String,
    val size: Long,
    val width: Int,
    val height: Int,
    val sha256: String
)
