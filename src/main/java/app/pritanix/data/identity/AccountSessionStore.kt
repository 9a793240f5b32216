package app.pritanix.data.identity

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Preferences DataStore named "nibi_account_session". */
internal val Context.accountSessionStore by preferencesDataStore(name = "nibi_account_session")

/**
 * The account session that earlier builds kept on the device; nothing reads it any more, and it
 * is cleared with the other legacy credentials.
 */
@Singleton
class AccountSessionStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Removes the stored session. */
    suspend fun clear() {
        context.accountSessionStore.edit { it.clear() }
    }
}
