package app.pritanix.feature.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState

/**
 * Glance widget that renders the doodle state stored in its preferences.
 */
class DoodleWidget : GlanceAppWidget() {
    /**
     * Exact mode composes the content for each exact size the host reports, not a fixed set of
     * breakpoints.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The platform widget id of this instance; null when it cannot be resolved.
        val appWidgetId =
            runCatching {
                // Resolved once, outside the composition. A lookup that throws becomes null.
                GlanceAppWidgetManager(context).getAppWidgetId(id)
            }.getOrNull()
        provideContent {
            // Recomposes whenever the widget's stored preferences are updated.
            val state = currentState<Preferences>()
            WidgetBody(
                display = widgetDisplay(state),
                signal = state[WidgetKeys.error],
                appWidgetId = appWidgetId,
            )
        }
    }
}
