package app.pritanix.feature.canvas

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Remove o observador do lifecycle na saída do efeito. */
private class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without removal, the observer would keep getting lifecycle events after the effect ends.
        owner.lifecycle.removeObserver(observer)
    }
}
