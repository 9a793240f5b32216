package app.pritanix.feature.canvas

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import java.io.File

/**
 * Callback do disparo: sucesso entrega o caminho absoluto de [target], erro chama [onFailed].
 */
private class CaptureSavedCallback(
    private val onCaptured: (String) -> Unit,
    private val target: File,
    private val onFailed: () -> Unit,
) : ImageCapture.OnImageSavedCallback {
    /**
     * The path comes from target and not from output, so the caller gets the file it passed in.
     */
    override fun onImageSaved(output: ImageCapture.OutputFileResults) = onCaptured(target.absolutePath)
    override fun onError(exception: ImageCaptureException) = onFailed()
}
