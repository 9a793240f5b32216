/*
 * Exposes the user's S Pen settings as one flow of StylusSettings, with a suspending setter for
 * each choice the user can change.
 */
package app.pritanix.domain.drawing

import app.pritanix.domain.stylus.SPenEjectAction
import kotlinx.coroutines.flow.Flow

/** The settings for the S Pen, as observable state. */
interface StylusPreferences {
    val settings: Flow<StylusSettings>

    suspend fun setHoverPreview(enabled: Boolean)

    suspend fun setButtonShortcuts(enabled: Boolean)

    suspend fun setEjectAction(action: SPenEjectAction?)

    suspend fun setEjectConversation(conversationId: String?)

    /**
     * Takes no argument, so it can only record that the stylus was seen.
     */
    suspend fun markStylusSeen()
}
