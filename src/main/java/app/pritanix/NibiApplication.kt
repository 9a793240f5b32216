package app.pritanix

import android.app.Application
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import app.pritanix.core.locale.AppLanguages
import app.pritanix.data.outbox.OutboxScheduler
import app.pritanix.data.push.ProfileRefreshScheduler
import app.pritanix.spen.SPenHost
import app.pritanix.spen.SPenLifecycle
import app.pritanix.spen.SPenLifecycleReceiver
import dagger.Lazy
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * Process-wide setup. WorkManager schedules the outbox send queue (via
 * [OutboxScheduler]) with Hilt's worker factory, so its on-demand
 * [Configuration] is provided here.
 */
@HiltAndroidApp
class NibiApplication : Hilt_NibiApplication(), Configuration.Provider, SPenHost {

    @Inject
    lateinit var sPen: SPenLifecycle

    /**
     * Reading this before injection throws UninitializedPropertyAccessException.
     */
    override val sPenLifecycle: SPenLifecycle
        get() = sPen

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    /** Apply the user's per-app language override to the base context. */
    override fun attachBaseContext(base: android.content.Context) {
        // The override is applied before super, so every resource lookup through this context sees
        // it.
        super.attachBaseContext(AppLanguages.wrap(base))
    }

    // Lazy: the schedulers are only resolved in onCreate().
    @Inject
    lateinit var outboxScheduler: Lazy<OutboxScheduler>

    @Inject
    lateinit var profileRefresh: Lazy<ProfileRefreshScheduler>

    override fun onCreate() {
        // Hilt injects the fields during this call, so no injected field may be read before it.
        super.onCreate()

        // Listen for S Pen insert (dynamic app-lifetime registration).
        ContextCompat.registerReceiver(
            this,
            SPenLifecycleReceiver("runtime"),
            IntentFilter("com.samsung.pen.INSERT"),
            ContextCompat.RECEIVER_EXPORTED,
        )

        // Resend anything queued while offline, and refresh profiles.
        outboxScheduler.get().scheduleSend()
        profileRefresh.get().refreshAll()
    }

    /**
     * WorkManager reads this on demand and it needs workerFactory, so it must not be read before
     * injection.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
}
