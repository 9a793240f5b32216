package app.pritanix.feature.canvas

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.common.util.concurrent.ListenableFuture

/**
 * Solta todos os casos de uso do provedor da câmera na saída do efeito. Falha ao obter o provedor
 * é ignorada.
 */
private class ProviderUnbinder(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks until the provider resolves. runCatching swallows any failure there or in
        // unbindAll, so dispose never throws.
        runCatching { future.get().unbindAll() }
    }
}
