package app.pritanix.data.preferences

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** Backs the saved colours. */
internal val Context.colourStore by preferencesDataStore(name = "saved_colours")
