package app.pritanix.data.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import app.pritanix.domain.photo.CanvasPhoto
import app.pritanix.domain.photo.PhotoCrop

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Owns the copies of picked photos that live on this device.
 *
 * A `CanvasPhoto` carries an id and a size, never the picture itself: the bytes live here,
 * in app-private storage (`Context.filesDir`).
 *
 * What lives here is decoded, downsampled, EXIF-rotated and re-encoded as JPEG. Three steps
 * happen at import, all of which should run off the main thread:
 *
 *  1. Downsample at decode (`inSampleSize`) so a large photo is never held at full size.
 *  2. Apply EXIF orientation, or the photo lands sideways.
 *  3. Bound the result to the working resolution and re-encode as JPEG.
 *
 * The returned `CanvasPhoto` size is always the size of the stored file.
 */
@Singleton
class LocalPhotoStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Re-created on every access, so writes still succeed if the folder was removed.
     */
    private val directory: File
        get() = File(context.filesDir, DIRECTORY).apply { mkdirs() }

    /**
     * Import the image at [sourceRef] (a URI readable through the content resolver) as
     * a fresh upright photo. Call off the main thread.
     */
    fun import(sourceRef: String): CanvasPhoto {
        val source = Uri.parse(sourceRef)

        // Pass 1: measure only. Decode bounds are all that come back with
        // inJustDecodeBounds, so a huge photo costs nothing here.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the decode returns no bitmap, only outWidth and outHeight, so
        // the result is dropped.
        open(source).use { BitmapFactory.decodeStream(it, null, bounds) }
        // Non-positive bounds mean the source is not a decodable image.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Unreadable image." }

        // Pass 2: a power-of-two sample size that decodes as nearly the working
        // resolution as possible, without ever under-decoding.
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight)
        }
        // Each pass opens a fresh stream because a consumed content stream cannot be rewound.
        val subsampled: Bitmap = open(source).use { BitmapFactory.decodeStream(it, null, decodeOptions) }
            ?: throw IllegalArgumentException("Unreadable image.")

        // EXIF is read from a fresh stream of the original.
        val upright = open(source).use { stream ->
            val orientation = ExifInterface(stream).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            // Rotation runs on the subsampled bitmap, so it never touches full-size pixels.
            applyOrientation(subsampled, orientation)
        }

        // Bounding after rotation makes widthPx and heightPx the upright size of the stored file.
        val working = boundToWorkingResolution(upright)
        val photoId = UUID.randomUUID().toString()
        FileOutputStream(File(directory, fileName(photoId))).use { out ->
            working.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        }
        return CanvasPhoto(photoId = photoId, widthPx = working.width, heightPx = working.height)
    }

    /**
     * Re-cut the photo to [crop]. Decodes the stored JPEG, cuts the chosen rectangle,
     * stores the result under a new photo id and deletes the old file.
     */
    fun crop(photoId: String, crop: PhotoCrop): CanvasPhoto {
        val source = File(directory, fileName(photoId))
        val bitmap = BitmapFactory.decodeFile(source.path)
            ?: throw IllegalArgumentException("Unreadable image.")
        val region = crop.pixels(bitmap.width, bitmap.height)
        val cropped = Bitmap.createBitmap(bitmap, region.x, region.y, region.width, region.height)

        // A fresh id keeps the source file intact until the new JPEG is fully written.
        val croppedId = UUID.randomUUID().toString()
        FileOutputStream(File(directory, fileName(croppedId))).use { out ->
            cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        }
        // Runs only after the new JPEG is written; an earlier throw leaves the original in place.
        source.delete()
        return CanvasPhoto(photoId = croppedId, widthPx = cropped.width, heightPx = cropped.height)
    }

    /** Absolute path of [photoId]'s bytes, or null if we do not hold them. */
    fun path(photoId: String): String? =
        File(directory, fileName(photoId)).takeIf(File::isFile)?.path

    /**
     * A missing file is ignored; File.delete just returns false.
     */
    fun delete(photoId: String) {
        File(directory, fileName(photoId)).delete()
    }

    private fun open(uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Image source is not readable.")

    /**
     * Example: for 8000×6000, 8000/2=4000 ≥ 2048 gives sample 2, then 8000/4=2000 < 2048 stops,
     * decoding 4000×3000. A 4032-wide photo stays at sample 1.
     */
    private fun sampleSizeFor(width: Int, height: Int): Int {
        var sample = 1
        // Only ever step down to powers of two that keep the decoded bitmap at or above
        // the working resolution, so the bound below always has real pixels to work with.
        while (max(width, height) / (sample * 2) >= MAX_EDGE_PX) sample *= 2
        return sample
    }

    private fun applyOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f); matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f); matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        // Rotations by 90 or 270 degrees, including transpose and transverse, swap width and
        // height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun boundToWorkingResolution(bitmap: Bitmap): Bitmap {
        val longest = max(bitmap.width, bitmap.height)
        if (longest <= MAX_EDGE_PX) return bitmap
        // Example: 4000×3000 gives scale 0.512, producing 2048×1536.
        val scale = MAX_EDGE_PX.toFloat() / longest
        // max(1, …) keeps an extremely thin image from rounding an edge to zero pixels.
        return Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * scale).roundToInt()),
            max(1, (bitmap.height * scale).roundToInt()),
            true,
        )
    }

    private fun fileName(photoId: String) = "$photoId.jpg"

    companion object {
        const val DIRECTORY = "photos"

        /** Working resolution: the longest edge, in pixels, of a stored photo. */
        const val MAX_EDGE_PX = 2_048

        /**
         * Used on import and crop alike, so a cropped photo has been JPEG-encoded twice.
         */
        const val JPEG_QUALITY = 90
    }
}
