package app.pritanix.feature.canvas

import androidx.compose.runtime.DisposableEffectResult

/**
 * Na saída do efeito, solta o obturador de [CameraKeys.listener]. Só zera se o registro ainda for ESTE
 * lambda, para não apagar o que outra composição já registrou.
 */
private class ShutterDisposable(private val shutter: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, because a newer composition may already have registered its own shutter
        // before this one disposes.
        if (CameraKeys.listener === shutter) CameraKeys.listener = null
    }
}
