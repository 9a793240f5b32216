package app.pritanix.feature.canvas.stylus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.drawing.StylusPreferences
import app.pritanix.domain.drawing.StylusSettings
import app.pritanix.domain.stylus.SPenEjectAction
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the S Pen controls on the canvas surface: hover preview, button shortcuts, the eject
 * action and its destination chat. [stylusSeen] records the first time a pen is used.
 */
class StylusViewModel @Inject constructor(
    private val preferences: StylusPreferences,
    conversations: ConversationRepository,
) : ViewModel() {

    /**
     * Eagerly keeps settings.value current even with no collector, which the check in stylusSeen
     * reads; until preferences first emit, it holds the default StylusSettings().
     */
    val settings: StateFlow<StylusSettings> =
        preferences.settings.stateIn(viewModelScope, SharingStarted.Eagerly, StylusSettings())

    /**
     * The user's chats as id/title pairs for the eject destination picker, read from the local
     * cache. Inaccessible chats are filtered out. Sorted by title, ignoring case.
     */
    val chats: StateFlow<List<Pair<String, String>>> =
        conversations.observeCachedConversations()
            .map { list ->
                list.filterNot { it.inaccessible }
                    .map { it.conversationId to it.title }
                    .sortedBy { it.second.lowercase() }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun setEjectConversation(conversationId: String?) {
        // Writes run in viewModelScope, so a write still pending when the ViewModel is cleared is
        // cancelled; the same holds for the setters below.
        viewModelScope.launch { preferences.setEjectConversation(conversationId) }
    }

    fun setHoverPreview(enabled: Boolean) {
        viewModelScope.launch { preferences.setHoverPreview(enabled) }
    }

    fun setButtonShortcuts(enabled: Boolean) {
        viewModelScope.launch { preferences.setButtonShortcuts(enabled) }
    }

    fun setEjectAction(action: SPenEjectAction) {
        viewModelScope.launch { preferences.setEjectAction(action) }
    }

    /** Records that a stylus has been used; does nothing if that is already recorded. */
    fun stylusSeen() {
        // This reads the cached value, so a call before preferences first emit sees the default
        // settings and may still launch the write.
        if (settings.value.stylusSeen) return
        viewModelScope.launch { preferences.markStylusSeen() }
    }
}
