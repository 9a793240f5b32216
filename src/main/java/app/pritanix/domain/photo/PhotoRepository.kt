package app.pritanix.domain.photo

import app.pritanix.domain.error.AppResult

/** Imports a photo into storage, cuts it, and reclaims it. */
interface PhotoRepository {
    /** Copies the file referred to by [sourceRef] into storage. */
    suspend fun import(sourceRef: String): AppResult<CanvasPhoto>

    /** Where the photo's file is on disk, for the renderer to decode. */
    suspend fun path(photoId: String): AppResult<String>

    /**
     * Cuts the photo to the region it is framed at and stores the result, returning the photo
     * written.
     */
    suspend fun crop(photo: CanvasPhoto, crop: PhotoCrop): AppResult<CanvasPhoto>

    /** Removes the photo's file. */
    suspend fun delete(photoId: String): AppResult<Unit>
}
