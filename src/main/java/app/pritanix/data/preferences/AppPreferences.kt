/*
 * Keeps app-level settings in one DataStore preferences file, exposing each setting as a Flow
 * derived from the store's shared data stream and changing it through a suspend setter that runs
 * one edit transaction. Values that were never written fall back to defaults at read time, so
 * nothing needs seeding on first launch. Any write re-emits on every Flow here, even when that
 * Flow's value is unchanged, because none of the mappings filters out repeats. The FCM token and
 * its timestamp are always written or removed together in one edit.
 */
package app.pritanix.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.pritanix.domain.drawing.StylusSettings
import app.pritanix.domain.push.FcmTokenSubmission
import app.pritanix.domain.stylus.SPenEjectAction
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * DataStore allows only one active instance per file in a process, so every read and write goes
 * through this single delegated property rather than creating new stores.
 */
private val Context.preferencesStore: DataStore<Preferences> by preferencesDataStore(
    name = "nibi_preferences",
)

/** App-level preferences (onboarding state, cached flags, stylus settings and the latest submitted FCM token). */
@Singleton
class AppPreferences @Inject constructor(
    private val context: Context,
) {
    /** The stylus-interaction feature's preference snapshot; unset values fall back to defaults. */
    val stylusSettings: Flow<StylusSettings> =
        context.preferencesStore.data.map { preferences ->
            StylusSettings(
                stylusSeen = preferences[KEY_STYLUS_SEEN] ?: false,
                hoverPreview = preferences[KEY_STYLUS_HOVER_PREVIEW] ?: true,
                buttonShortcuts = preferences[KEY_STYLUS_BUTTON_SHORTCUTS] ?: true,
                ejectAction = preferences[KEY_SPEN_EJECT_ACTION]?.let { name ->
                    SPenEjectAction.entries.firstOrNull { it.name == name }
                },
                ejectConversationId = preferences[KEY_SPEN_EJECT_CONVERSATION],
            )
        }

    // Stays false until setOnboardingCompleted writes true; clear() brings it back to false.
    val onboardingCompleted: Flow<Boolean> =
        context.preferencesStore.data.map { it[KEY_ONBOARDING_COMPLETED] ?: false }

    /**
     * The FCM token last submitted plus its recorded timestamp, or `null` if either value is
     * missing.
     */
    val fcmTokenSubmission: Flow<FcmTokenSubmission?> =
        context.preferencesStore.data.map { prefs ->
            val token = prefs[KEY_FCM_TOKEN] ?: return@map null
            // A token without a timestamp yields null. The setters never write only one of the
            // pair, so this case comes only from data written some other way.
            val at = prefs[KEY_FCM_TOKEN_AT] ?: return@map null
            FcmTokenSubmission(token = token, atMillis = at)
        }

    /** Pending partner-proposal flag; `false` when unset. */
    val pendingPartnerProposal: Flow<Boolean> =
        context.preferencesStore.data.map { it[KEY_PENDING_PARTNER_PROPOSAL] ?: false }

    /** Pending friend-request flag; `false` when unset. */
    val pendingFriendRequest: Flow<Boolean> =
        context.preferencesStore.data.map { it[KEY_PENDING_FRIEND_REQUEST] ?: false }

    /** The cached devices JSON string, or `null` if none is stored. */
    val devicesJson: Flow<String?> =
        context.preferencesStore.data.map { it[KEY_DEVICES_JSON] }

    // A null argument removes the key, so stylusSettings then reports a null ejectConversationId
    // instead of keeping an old id.
    suspend fun setSPenEjectConversation(conversationId: String?) {
        context.preferencesStore.edit { preferences ->
            if (conversationId == null) {
                preferences.remove(KEY_SPEN_EJECT_CONVERSATION)
            } else {
                preferences[KEY_SPEN_EJECT_CONVERSATION] = conversationId
            }
        }
    }

    suspend fun setSPenEjectAction(action: SPenEjectAction?) {
        // The enum constant's name is stored. If that constant is renamed or removed later, the
        // read finds no match and yields a null action. Passing null removes the key.
        context.preferencesStore.edit {
            if (action == null) it.remove(KEY_SPEN_EJECT_ACTION) else it[KEY_SPEN_EJECT_ACTION] = action.name
        }
    }

    // Sets a one-way flag: no setter writes false, and only clear() makes readers see false again.
    suspend fun setStylusSeen() {
        context.preferencesStore.edit { it[KEY_STYLUS_SEEN] = true }
    }

    // Reads default to true, so a stored true and a never-written key look the same to
    // stylusSettings.
    suspend fun setStylusHoverPreview(enabled: Boolean) {
        context.preferencesStore.edit { it[KEY_STYLUS_HOVER_PREVIEW] = enabled }
    }

    // Like hover preview, this defaults to true on read, so only a stored false turns shortcuts
    // off.
    suspend fun setStylusButtonShortcuts(enabled: Boolean) {
        context.preferencesStore.edit { it[KEY_STYLUS_BUTTON_SHORTCUTS] = enabled }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.preferencesStore.edit { it[KEY_ONBOARDING_COMPLETED] = completed }
    }

    // Both keys are written in one transaction, so a collector never sees the new token paired
    // with the old timestamp.
    suspend fun setFcmTokenSubmission(submission: FcmTokenSubmission) {
        context.preferencesStore.edit { preferences ->
            preferences[KEY_FCM_TOKEN] = submission.token
            preferences[KEY_FCM_TOKEN_AT] = submission.atMillis
        }
    }

    // Removing both keys in one edit makes fcmTokenSubmission emit null at once.
    suspend fun clearFcmTokenSubmission() {
        context.preferencesStore.edit { preferences ->
            preferences.remove(KEY_FCM_TOKEN)
            preferences.remove(KEY_FCM_TOKEN_AT)
        }
    }

    suspend fun setPendingPartnerProposal(pending: Boolean) {
        context.preferencesStore.edit { preferences ->
            preferences[KEY_PENDING_PARTNER_PROPOSAL] = pending
        }
    }

    suspend fun setPendingFriendRequest(pending: Boolean) {
        context.preferencesStore.edit { preferences ->
            preferences[KEY_PENDING_FRIEND_REQUEST] = pending
        }
    }

    // The string is stored as given, with no parsing or validation; readers get exactly this text
    // back from devicesJson.
    suspend fun setDevicesJson(json: String) {
        context.preferencesStore.edit { it[KEY_DEVICES_JSON] = json }
    }

    /** Removes every stored preference. */
    suspend fun clear() {
        // After this, every Flow shows its read default: hover preview and button shortcuts read
        // true, the other flags read false, and the nullable values read null.
        context.preferencesStore.edit { it.clear() }
    }

    // These key strings are the names persisted on disk; changing one orphans the stored value,
    // and readers fall back to the default.
    private companion object {
        val KEY_ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        val KEY_FCM_TOKEN = stringPreferencesKey("fcm_token_submitted")
        val KEY_FCM_TOKEN_AT = longPreferencesKey("fcm_token_submitted_at")
        val KEY_PENDING_PARTNER_PROPOSAL = booleanPreferencesKey("pending_partner_proposal")
        val KEY_PENDING_FRIEND_REQUEST = booleanPreferencesKey("pending_friend_request")
        val KEY_DEVICES_JSON = stringPreferencesKey("devices_json")

        // Stylus-interaction feature's preferences.
        val KEY_STYLUS_SEEN = booleanPreferencesKey("stylus_seen")
        val KEY_STYLUS_HOVER_PREVIEW = booleanPreferencesKey("stylus_hover_preview")
        val KEY_STYLUS_BUTTON_SHORTCUTS = booleanPreferencesKey("stylus_button_shortcuts")
        val KEY_SPEN_EJECT_ACTION = stringPreferencesKey("spen_eject_action")
        val KEY_SPEN_EJECT_CONVERSATION = stringPreferencesKey("spen_eject_conversation")
    }
}
