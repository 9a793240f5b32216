package app.pritanix.feature.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.widget.WidgetContentSource
import app.pritanix.domain.widget.WidgetRefreshScheduler
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the widget configuration screen: loads the user's conversations and commits the widget they
 * choose. The suggested conversation, when there is one, is listed first.
 */
@HiltViewModel
class WidgetConfigurationViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val conversations: ConversationRepository,
    private val content: WidgetContentSource,
    private val refresh: WidgetRefreshScheduler,
    private val identity: IdentityRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WidgetConfigurationUiState())
    val uiState: StateFlow<WidgetConfigurationUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    /**
     * Loads every conversation the user can get to, showing the cached list first and then the
     * refreshed one. When the refresh fails, the cached list stays with a message explaining why.
     */
    fun load() {
        viewModelScope.launch {
            // A signed-out user gets no list and loading stays false.
            if (!identity.isRegistered.first()) {
                _uiState.update { it.copy(needsAccount = true) }
                return@launch
            }
            val partnerId = content.partnerUserId()
            // A failed cache read is treated as an empty cache rather than an error.
            val cached = (conversations.cachedConversations() as? AppResult.Success)?.value.orEmpty()
            _uiState.update {
                // The suggestion is not known yet, so the cached rows keep repository order until
                // the refresh lands.
                it.copy(conversations = choices(cached, null, partnerId), message = null, loading = true)
                    .withSelection()
            }
            val refreshed = conversations.conversations()
            val suggestedId = (content.suggestedConversationId() as? AppResult.Success)?.value
            val (listed, message) = when (refreshed) {
                is AppResult.Success -> refreshed.value to null
                is AppResult.Failure -> when {
                    // On a failed refresh, cached rows are kept with an explanatory message. With
                    // no cache, an empty list carries the failure message instead.
                    cached.isEmpty() -> emptyList<Conversation>() to R.string.widget_config_load_failed
                    else -> cached to R.string.widget_config_cached
                }
            }
            _uiState.update {
                it.copy(conversations = choices(listed, suggestedId, partnerId), message = message, loading = false)
                    .withSelection()
            }
        }
    }

    /** Highlights [conversationId] without committing anything yet — a choice only sticks on confirm. */
    fun select(conversationId: String) {
        _uiState.update { it.copy(selectedId = conversationId, chosenByHand = true, saveFailed = false) }
    }

    /**
     * Keeps a hand-picked selection while it is still listed; otherwise selects the first listed
     * conversation, or nothing when the list is empty.
     */
    private fun WidgetConfigurationUiState.withSelection(): WidgetConfigurationUiState {
        val ids = conversations.map { it.conversationId }
        // Automatic picks are replaced on every load. A hand pick falls back to the first row once
        // it is no longer listed.
        val keep = selectedId?.takeIf { chosenByHand && it in ids }
            ?: conversations.firstOrNull()?.conversationId
        return copy(selectedId = keep)
    }

    /**
     * Commits the highlighted conversation to [appWidgetId]. Returns `true` once the widget binding is
     * written and the first draw dispatched. Returns `false` when the write fails, when a save is
     * already running, or when there is nothing selected to commit.
     */
    suspend fun save(appWidgetId: Int): Boolean {
        val conversationId = _uiState.value.selectedId ?: return false
        // A second confirm while a save runs returns false without writing anything.
        if (_uiState.value.saving) return false
        _uiState.update { it.copy(saving = true, saveFailed = false) }
        // Any exception from choose, including the Glance id lookup, counts as a failed commit and
        // sets saveFailed.
        val committed = runCatching { choose(appWidgetId, conversationId) }.isSuccess
        _uiState.update { it.copy(saving = false, saveFailed = !committed) }
        return committed
    }

    /**
     * Records [conversationId] against [appWidgetId]'s Glance state, seeding this conversation's local
     * preview and "drawn by me" flag where we hold the media, then draws the widget and schedules a
     * refresh of the content from the conversation.
     */
    suspend fun choose(appWidgetId: Int, conversationId: String) {
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
        // A thrown error or a Failure both give null here. The widget is still bound, just without
        // a seeded preview.
        val local = (runCatching { content.content(conversationId) }.getOrNull() as? AppResult.Success)?.value
        // Only asks for the current user when the content has a creator. A failed lookup gives
        // null, so the widget counts as not drawn by me.
        val drawnByMe = local?.creatorUserId?.let { runCatching { content.myUserId() }.getOrNull() }
        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
            prefs.toMutablePreferences().apply {
                // Wipes everything stored for this widget first, so a preview or flag from an
                // earlier choice never survives a switch to a conversation without local media.
                clear()
                set(WidgetKeys.conversationId, conversationId)
                if (local != null && local.previewPath != null) {
                    storeWidgetContent(local)
                    set(WidgetKeys.shownByMe, drawnByMe != null && local.creatorUserId == drawnByMe)
                }
            }
        }
        // Drawn only after the state write, so the first draw reads the new binding.
        DoodleWidget().update(context, glanceId)
        refresh.refresh(conversationId)
    }

    /** Maps the accessible conversations to picker rows, flagging the suggested one and listing it first. */
    private fun choices(
        conversations: List<Conversation>,
        suggestedId: String?,
        partnerUserId: String?,
    ): List<WidgetChoice> = conversations
        .filterNot { it.inaccessible }
        .map { conversation ->
            val kind = when {
                conversation.isGroup -> WidgetChoiceKind.GROUP
                // A group is never tagged PARTNER, even when the partner is a member.
                partnerUserId != null && conversation.members.any { it.userId == partnerUserId } ->
                    WidgetChoiceKind.PARTNER
                else -> WidgetChoiceKind.FRIEND
            }
            WidgetChoice(
                conversationId = conversation.conversationId,
                title = conversation.title,
                suggested = conversation.conversationId == suggestedId,
                kind = kind,
            )
        }
        .sortedByDescending { it.suggested }
}
