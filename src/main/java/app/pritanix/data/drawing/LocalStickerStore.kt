package app.pritanix.data.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.pritanix.domain.drawing.StickerImage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max

/**
 * Owns the sticker images that live on this device, as PNG files in app-private storage
 * (`Context.filesDir/stickers`), one per image id. Calls block: run them off the main thread.
 */
@Singleton
class LocalStickerStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Re-created on every access, so writes still succeed if the folder was removed. */
    private val directory: File
        get() = File(context.filesDir, DIRECTORY).apply { mkdirs() }

    /**
     * Imports the image at [sourceRef] (a URI readable through the content resolver) under a
     * fresh id, downsampled to at most [MAX_EDGE_PX] on its longest edge and kept as PNG so
     * transparency survives.
     */
    fun import(sourceRef: String): StickerImage {
        val source = Uri.parse(sourceRef)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(source).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Unreadable image." }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE_PX) sample *= 2
        val bitmap = open(source).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalArgumentException("Unreadable image.")
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return store(UUID.randomUUID().toString(), png.toByteArray())
    }

    /** Stores [bytes] under [imageId], replacing what was there; they must decode as an image. */
    fun store(imageId: String, bytes: ByteArray): StickerImage {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Unreadable image." }
        file(imageId).writeBytes(bytes)
        return StickerImage(imageId, bounds.outWidth, bounds.outHeight)
    }

    /** Absolute path of [imageId]'s file, or null if we do not hold it. */
    fun path(imageId: String): String? = file(imageId).takeIf(File::isFile)?.path

    /** The stored bytes of [imageId], or null if we do not hold them. */
    fun bytes(imageId: String): ByteArray? = file(imageId).takeIf(File::isFile)?.readBytes()

    /** A missing file is ignored. */
    fun delete(imageId: String) {
        file(imageId).delete()
    }

    private fun file(imageId: String) = File(directory, "$imageId.png")

    private fun open(uri: Uri) =
        context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Image source is not readable.")

    companion object {
        const val DIRECTORY = "stickers"

        /** The longest edge, in pixels, an imported sticker is decoded at or just above. */
        const val MAX_EDGE_PX = 1_024
    }
}
