package app.pritanix.data.preferences

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** Backs the home screen's layout. */
internal val Context.homeLayoutStore by preferencesDataStore(name = "home_layout")
