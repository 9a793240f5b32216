package app.pritanix.data.identity

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** Preferences DataStore named "nibi_credentials". */
val Context.credentialStore: DataStore<Preferences> by preferencesDataStore(name = "nibi_credentials")

/**
 * The device token that earlier builds kept in "nibi_credentials"; read once to carry the device
 * over, then cleared.
 */
class CredentialStore(private val context: Context) {

    /** The stored device token, or null when none is kept. */
    suspend fun current(): String? = context.credentialStore.data.first()[KEY_DEVICE_TOKEN]

    /** Removes every stored credential. */
    suspend fun clear() {
        context.credentialStore.edit { it.clear() }
    }

    private companion object {
        val KEY_DEVICE_TOKEN = stringPreferencesKey("device_token")
    }
}
