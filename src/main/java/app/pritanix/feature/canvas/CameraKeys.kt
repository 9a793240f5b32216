package app.pritanix.feature.canvas

import android.view.KeyEvent

/**
 * Despacho do atalho do volume: a Activity só REPASSA o evento e a regra mora aqui, testável sem emulador.
 * Evento que não seja de volume, ou volume sem obturador registrado, NÃO é consumido.
 */
internal object CameraKeys {
    /** O lambda do obturador registrado — null quando não há câmera na tela. */
    @Volatile internal var listener: (() -> Unit)? = null

    /** Tecla de volume com obturador registrado é consumida; dispara só no primeiro ACTION_DOWN, sem repetição. */
    fun dispatch(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        // Read once into a local, so a concurrent unregister cannot null it between the check and
        // the call.
        val shutter = listener ?: return false
        // ACTION_UP and held repeats are still consumed, so holding the key neither fires again
        // nor leaks the event.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) shutter.invoke()
        return true
    }
}
