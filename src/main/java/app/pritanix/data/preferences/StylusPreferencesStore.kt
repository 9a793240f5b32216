/*
 * Adapts AppPreferences to the StylusPreferences interface. settings is AppPreferences'
 * stylusSettings flow, and each setter passes its argument straight to the matching AppPreferences
 * method.
 */
package app.pritanix.data.preferences

import app.pritanix.domain.drawing.StylusPreferences
import app.pritanix.domain.drawing.StylusSettings
import app.pritanix.domain.stylus.SPenEjectAction
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Implements [StylusPreferences], backed by [AppPreferences].
 */
@Singleton
class StylusPreferencesStore @Inject constructor(
    private val preferences: AppPreferences,
) : StylusPreferences {

    override val settings: Flow<StylusSettings> = preferences.stylusSettings

    /** Records that a stylus has been seen, writing only if it wasn't already recorded. */
    override suspend fun markStylusSeen(): Unit {
        val current = preferences.stylusSettings.first()
        if (!current.stylusSeen) preferences.setStylusSeen()
    }

    override suspend fun setHoverPreview(enabled: Boolean) {
        preferences.setStylusHoverPreview(enabled)
    }

    override suspend fun setButtonShortcuts(enabled: Boolean) {
        preferences.setStylusButtonShortcuts(enabled)
    }

    /**
     * A null action or conversation id is passed on as is; what null means is decided in
     * AppPreferences.
     */
    override suspend fun setEjectAction(action: SPenEjectAction?) {
        preferences.setSPenEjectAction(action)
    }

    override suspend fun setEjectConversation(conversationId: String?) {
        preferences.setSPenEjectConversation(conversationId)
    }
}
