package app.pritanix.data.identity

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore named "nibi_credentials". */
val Context.credentialStore: DataStore<Preferences> by preferencesDataStore(name = "nibi_credentials")
