package app.pritanix.feature.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Looks up the preview path shown on a [DoodleWidget] instance whose state matches the given
 * conversation and note. Any failure while reading the widget state yields null.
 */
class GlanceWidgetShownPicture @Inject constructor(
    @ApplicationContext private val context: Context,
) : WidgetShownPicture {
    override suspend fun previewFor(
        conversationId: String,
        noteId: String?,
    ): String? =
        runCatching {
            val manager = GlanceAppWidgetManager(context)
            // Returns the first widget in getGlanceIds order that has a preview path and matches
            // both ids. If several widgets match, the later ones are ignored.
            manager.getGlanceIds(DoodleWidget::class.java).firstNotNullOfOrNull { glanceId ->
                val state = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
                // A path is returned only when both ids match. A null from takeIf moves the search
                // to the next widget.
                state[WidgetKeys.previewPath]?.takeIf {
                    state[WidgetKeys.conversationId] == conversationId &&
                        state[WidgetKeys.noteId] == noteId
                }
            }
        }.getOrNull()
}
