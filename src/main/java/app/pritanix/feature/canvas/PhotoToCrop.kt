package app.pritanix.feature.canvas

import app.pritanix.domain.photo.CanvasPhoto

/**
 * A photo waiting to be cropped, with the path of its file where known.
 */
data class PhotoToCrop(val photo: CanvasPhoto, val path: String?)
