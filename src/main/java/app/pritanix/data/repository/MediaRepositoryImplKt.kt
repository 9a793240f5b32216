package app.pritanix.data.repository

import app.pritanix.data.remote.dto.MediaObjectDto
import app.pritanix.domain.media.MediaObject

/**
 * The DTO's size becomes sizeBytes; the other fields keep their names.
 */
private fun MediaObjectDto.toDomain(): MediaObject = MediaObject(
    mediaId = mediaId,
    ownerUserId = ownerUserId,
    mimeType = mimeType,
    sizeBytes = size,
    width = width,
    height = height,
    sha256 = sha256,
    createdAt = createdAt,
)
