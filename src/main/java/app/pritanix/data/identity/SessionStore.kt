package app.pritanix.data.identity

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore per process for this file name.
 */
internal val Context.sessionStore: DataStore<Preferences> by
    preferencesDataStore(name = "nibi_session")
