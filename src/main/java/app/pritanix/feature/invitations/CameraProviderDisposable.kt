/*
 * Releases the camera when a Compose effect is disposed: it unbinds every use case from the
 * provider, then stops the executor.
 */
package app.pritanix.feature.invitations

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService

internal class CameraProviderDisposable(
  private val disposableEffectScope: DisposableEffectScope,
  private val executor: ExecutorService,
  private val future: ListenableFuture<*>,
) : DisposableEffectResult {
  override fun dispose() {
    // get() blocks until the future finishes; runCatching swallows any failure so the executor
    // shutdown still runs.
    runCatching { (future.get() as ProcessCameraProvider).unbindAll() }
    executor.shutdown()
  }
}
