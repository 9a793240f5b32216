/*
 * Turns stored widget preferences back into a WidgetDisplay state and maps stored error codes to
 * string resources.
 */
@file:JvmName("WidgetStateKt")

package app.pritanix.feature.widget

import androidx.datastore.preferences.core.Preferences
import app.pritanix.core.R
import app.pritanix.domain.widget.WidgetContent

internal fun Preferences.widgetDisplay(): WidgetDisplay {
    // Without a conversation id, the widget counts as unconfigured.
    val conversationId = this[WidgetKeys.conversationId] ?: return WidgetDisplay.Unconfigured
    // An id without updatedAt means SettingUp. With both, the state is Ready, and a missing title
    // becomes an empty string.
    return this[WidgetKeys.updatedAt]?.let {
        WidgetDisplay.Ready(WidgetContent(conversationId, this[WidgetKeys.title].orEmpty(),
            this[WidgetKeys.noteId], this[WidgetKeys.previewPath], it))
    } ?: WidgetDisplay.SettingUp(conversationId)
}

/**
 * This is null unless the display state is Ready.
 */
internal fun Preferences.widgetContent(): WidgetContent? = (widgetDisplay() as? WidgetDisplay.Ready)?.content

// Known error codes map to their strings; anything else gets a generic message.
internal fun widgetErrorText(code: String): Int = when (code) {
    "Offline" -> R.string.widget_offline
    "No longer available" -> R.string.widget_gone
    else -> R.string.widget_unavailable
}
