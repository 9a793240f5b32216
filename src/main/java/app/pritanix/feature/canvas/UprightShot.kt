package app.pritanix.feature.canvas

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodifica a foto em [path] reduzida e em pé, girando os pixels conforme a etiqueta EXIF de orientação.
 * Devolve null se a decodificação falhar.
 */
internal fun decodeUprightShot(path: String): ImageBitmap? = runCatching {
    // 1) Medir sem decodificar os pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, this only fills outWidth and outHeight. If the file cannot be
    // read, both stay negative and the loop below does not run.
    BitmapFactory.decodeFile(path, bounds)
    // 2) Diminuir por potência de dois enquanto a metade ainda tiver o lado maior com 1600 px ou mais.
    var sample = 1
    // Example: a 4000 px long side gives 4000/2 = 2000, which is at least 1600, so sample becomes
    // 2. Then 4000/4 = 1000 stops the loop, so the decode is about 2000 px.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1_600) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val raw = BitmapFactory.decodeFile(path, options) ?: return null
    // 3) Ler a etiqueta de orientação do arquivo.
    val angle = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    // 4) Girar SO o que a etiqueta disser — entregue em pé, a foto passa intacta.
    val upright = if (angle == 0f) raw else {
        val matrix = Matrix().apply { postRotate(angle) }
        // With filter true the rotated pixels are smoothed. A 90 or 270 turn swaps width and
        // height.
        Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
    }
    upright.asImageBitmap()
}.getOrNull()
