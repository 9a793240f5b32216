/*
 * Keeps the set of muted conversation ids as one string set in its own DataStore file. muted
 * follows the stored set and isMuted checks a single snapshot of it. setMuted and clear change the
 * set inside edit blocks.
 */
package app.pritanix.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.pritanix.domain.notification.MutedConversations
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Backs per-conversation notification mute (see [app.pritanix.domain.notification.MutedConversations]). */
internal val Context.mutedStore by preferencesDataStore(name = "muted_conversations")

/**
 * Persists which conversations the user has muted, in its own preferences file.
 */
@Singleton
class MutedConversationsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : MutedConversations {

    companion object {
        val KEY_MUTED = stringSetPreferencesKey("muted_conversation_ids")
    }

    // An absent key, as after clear, reads as an empty set, so no conversation counts as muted.
    override val muted: Flow<Set<String>> =
        context.mutedStore.data.map { it[KEY_MUTED] ?: emptySet() }

    override suspend fun isMuted(conversationId: String): Boolean =
        conversationId in muted.first()

    override suspend fun setMuted(conversationId: String, muted: Boolean) {
        context.mutedStore.edit { store ->
            val current = store[KEY_MUTED] ?: emptySet()
            // Adding an id already in the set, or removing one not in it, leaves the set
            // unchanged.
            store[KEY_MUTED] = if (muted) current + conversationId else current - conversationId
        }
    }

    /** Forget every mute choice. */
    suspend fun clear() {
        context.mutedStore.edit { it.clear() }
    }
}
