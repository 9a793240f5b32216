package app.pritanix.spen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receiver for S Pen broadcasts.
 *
 * Every delivery is logged; a silo change is handed to the app's S Pen
 * lifecycle, which finishes the broadcast when it is done.
 */
class SPenLifecycleReceiver(
    /** Where the delivery came from, for the log. */
    private val source: String = "manifest",
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.i(TAG, "Broadcast via $source: action=${intent?.action} extras=${intent?.extras?.keySet()?.sorted()}")
        val event = SPenBroadcast.parse(intent)
        if (event == null) {
            Log.i(TAG, "Broadcast ignored: not a silo change")
            return
        }

        // The event is dropped unless the application object implements SPenHost.
        val graph = context.applicationContext as? SPenHost
        if (graph == null) {
            Log.w(TAG, "S Pen event with no app to receive it")
            return
        }

        // goAsync keeps the broadcast open after onReceive returns; the lifecycle's callback must
        // call finish, or the system keeps treating the broadcast as still running.
        val pending = goAsync()
        graph.sPenLifecycle.onBroadcast(event) { pending.finish() }
    }

    private companion object {
        const val TAG = "NibiSPen"
    }
}
