package app.pritanix.feature.widget

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Presence of conversationId and updatedAt decides the widget state: no conversationId means
 * unconfigured, and a conversationId without updatedAt means still setting up.
 */
object WidgetKeys {
    val conversationId = stringPreferencesKey("conversationId")
    val title = stringPreferencesKey("title")
    val noteId = stringPreferencesKey("noteId")
    val previewPath = stringPreferencesKey("previewPath")
    val updatedAt = longPreferencesKey("updatedAt")
    /**
     * Cleared whenever new content is stored.
     */
    val error = stringPreferencesKey("error")
    // Version of the displayed picture, taken from the preview file's
    // modification time, so it changes whenever the file is rewritten.
    val pictureVersion = longPreferencesKey("pictureVersion")
    // Whether the shown change was made on this device.
    val shownByMe = booleanPreferencesKey("shownByMe")
}
