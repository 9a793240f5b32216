/*
 * Turns S Pen insert and removal events into side effects. Each event that differs from the
 * previous one is emitted on a shared flow. A removal then decides, off the caller's thread,
 * whether to launch the app, post a notification or do nothing; the decision uses the chosen
 * action, overlay permission, foreground state and lock state. An insertion clears any
 * notification. The collaborators are injected as lambdas, and the companion supplies
 * Android-backed versions of several of them. The done callback is called on each branch; for a
 * removal, it runs only after the eject coroutine finishes.
 */
package app.pritanix.spen

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.pritanix.MainActivity
import app.pritanix.domain.stylus.SPenEjectAction
import app.pritanix.domain.stylus.SPenEjectOutcome
import app.pritanix.domain.stylus.SPenEvent
import app.pritanix.domain.stylus.SPenSignals
import app.pritanix.domain.stylus.effectiveEjectAction
import app.pritanix.domain.stylus.ejectOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Reacts to S Pen insert and removal broadcasts.
 * Removal runs the configured eject action (launch Nibi or post a notification);
 * insertion clears any eject notification.
 */
class SPenLifecycle(
    private val enabled: Boolean,
    private val launchApp: (String?) -> Unit,
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    private val importance: () -> String = { "unknown" },
    private val inFront: () -> Boolean = { false },
    private val canAppearOnTop: () -> Boolean = { false },
    private val chosenAction: suspend () -> SPenEjectAction? = { null },
    private val chosenChat: suspend () -> SPenNotice.Target? = { null },
    private val locked: () -> Boolean = { false },
    private val notify: (SPenNotice.Target?) -> Unit = {},
    private val clearNotice: () -> Unit = {},
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : SPenSignals {
    // The last event handled starts as null, so the first event of either kind is processed, and a
    // repeat of the same state is ignored.
    private var last: SPenEvent? = null

    // The extra buffer lets tryEmit succeed without suspending while collectors lag; with no
    // subscribers, the emitted event is simply dropped.
    private val changes = MutableSharedFlow<SPenEvent>(extraBufferCapacity = 4)
    override val events: SharedFlow<SPenEvent> = changes.asSharedFlow()

    // Synchronized so that comparing and updating last is atomic across concurrent broadcasts; the
    // eject work itself runs later on the scope, outside this lock.
    @Synchronized
    fun onBroadcast(event: SPenEvent, done: () -> Unit = {}) {
        if (event == last) {
            done()
            return
        }
        last = event

        log("S Pen event received: $event")
        changes.tryEmit(event)
        when (event) {
            SPenEvent.REMOVED -> {
                if (!enabled) {
                    log("Open-on-eject disabled by feature flag")
                    done()
                    return
                }
                // The eject runs in a coroutine because the action and chat lookups suspend; the
                // finally block calls done even when eject throws.
                scope.launch {
                    try {
                        eject()
                    } finally {
                        done()
                    }
                }
            }

            SPenEvent.INSERTED -> {
                // runCatching keeps a failing clearNotice from skipping the log and done.
                runCatching { clearNotice() }
                log("Attempting auto-send because S Pen was inserted")
                // Subscribers to the event flow are the open canvases.
                if (changes.subscriptionCount.value == 0) {
                    log("Auto-send skipped: no open canvas")
                }
                done()
            }
        }
    }

    private suspend fun eject() {
        val overlay = canAppearOnTop()
        // A chosenAction that throws is treated as null before effectiveEjectAction combines it
        // with the overlay permission.
        val action = effectiveEjectAction(runCatching { chosenAction() }.getOrNull(), overlay)
        val front = inFront()
        val isLocked = locked()
        val outcome = ejectOutcome(action, front, overlay, isLocked)
        log(
            "Eject: $action, ${importance()}, appear on top ${if (overlay) "on" else "off"}" +
                "${if (isLocked) ", locked" else ""} -> $outcome"
        )
        // The chat target is looked up only when something will happen; a failed lookup yields
        // null, so a launch then opens the app without a conversation.
        val target = if (outcome == SPenEjectOutcome.NOTHING) null else runCatching { chosenChat() }.getOrNull()
        when (outcome) {
            SPenEjectOutcome.NOTHING -> Unit

            SPenEjectOutcome.LAUNCH -> {
                runCatching { launchApp(target?.conversationId) }
                    .onSuccess { log("Nibi launch requested; startActivity returned") }
                    .onFailure { log("Nibi launch refused: ${it.javaClass.simpleName}") }
            }

            SPenEjectOutcome.NOTIFY -> {
                runCatching { notify(target) }
                    .onSuccess { log("Eject notification posted") }
                    .onFailure { log("Eject notification refused: ${it.javaClass.simpleName}") }
            }
        }
    }

    companion object {
        const val TAG = "NibiSPen"

        fun importanceOf(): String = "importance ${importanceValue()}"

        fun importanceValue(): Int {
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            return info.importance
        }

        fun locked(context: Context): Boolean =
            context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

        /**
         * Lower importance values mean more important, so foreground or anything ranked above it
         * counts as in front.
         */
        fun inFront(): Boolean =
            importanceValue() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

        /**
         * With a conversation id, the intent becomes a view of a deep link marked with
         * source=spen; without one, it is a plain launch. SINGLE_TOP and REORDER_TO_FRONT bring an
         * existing MainActivity forward instead of stacking another, and NEW_TASK permits starting
         * from a non-activity context.
         */
        fun launcher(context: Context): (String?) -> Unit = { conversationId ->
            val intent = Intent(context, MainActivity::class.java)
            if (conversationId != null) {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse("nibi://widget/$conversationId?source=spen")
            }
            context.startActivity(
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            )
        }
    }
}
