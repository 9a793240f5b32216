package app.pritanix.domain.drawing

import app.pritanix.domain.error.AppResult

/**
 * Sticker images kept on the device.
 */
interface StickerRepository {
    /** Stores [bytes] under [imageId]. */
    suspend fun store(imageId: String, bytes: ByteArray): AppResult<StickerImage>

    /**
     * Removes the image stored under [imageId], reporting the outcome as an AppResult.
     */
    suspend fun delete(imageId: String): AppResult<Unit>

    /** Turns the image at [sourceRef] into a stored sticker. */
    suspend fun import(sourceRef: String): AppResult<StickerImage>

    /**
     * Where the image stored under [imageId] lives, as a string.
     */
    suspend fun path(imageId: String): AppResult<String?>

    suspend fun bytes(imageId: String): AppResult<ByteArray?>
}
