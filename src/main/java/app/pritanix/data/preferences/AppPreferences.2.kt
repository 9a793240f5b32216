package app.pritanix.data.preferences

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared at top level so the whole process shares one DataStore for this file.
 */
internal val Context.preferencesStore by preferencesDataStore(name = "nibi_preferences")
