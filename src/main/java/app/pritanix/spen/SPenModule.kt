/*
 * Builds the app-wide S Pen lifecycle from device checks and callbacks over the context, stylus
 * preferences and conversation cache, and exposes that same instance as SPenSignals. The
 * preference and cache lambdas read the current value each time the lifecycle calls them. The S
 * Pen device check runs only once, when the singleton is created.
 */
package app.pritanix.spen

import android.content.Context
import android.provider.Settings
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.drawing.StylusPreferences
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.stylus.SPenSignals
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/** Provides the S Pen lifecycle and the signals it answers. */
@Module
object SPenModule {

    @Provides
    @Singleton
    fun lifecycle(
        @ApplicationContext context: Context,
        preferences: StylusPreferences,
        conversations: ConversationRepository,
    ): SPenLifecycle = SPenLifecycle(
        enabled = SPenSupport.of(context).hasSPen(),
        launchApp = SPenLifecycle.launcher(context),
        importance = SPenLifecycle.Companion::importanceOf,
        inFront = SPenLifecycle.Companion::inFront,
        canAppearOnTop = { Settings.canDrawOverlays(context) },
        chosenAction = { preferences.settings.first().ejectAction },
        // Only a conversation that is cached and still accessible becomes the
        // target; otherwise there is none.
        chosenChat = {
            val id = preferences.settings.first().ejectConversationId
            id?.let { target ->
                val titles = (conversations.cachedConversations() as? AppResult.Success)?.value
                // A target exists only if an eject conversation id is set, the cache read
                // succeeds, and a cached entry with that id is not inaccessible. Any failed step
                // yields null: for example, an id that is set but a cache error gives no target.
                titles
                    ?.firstOrNull { it.conversationId == target && !it.inaccessible }
                    ?.let { SPenNotice.Target(target, it.title) }
            }
        },
        locked = { SPenLifecycle.locked(context) },
        notify = { target -> SPenNotice.post(context, target) },
        clearNotice = { SPenNotice.clear(context) },
    )

    /** Exposes the lifecycle as the app's [SPenSignals]. */
    @Provides
    fun signals(lifecycle: SPenLifecycle): SPenSignals = lifecycle
}
