/*
 * Connects the platform's widget broadcasts to DoodleWidget, which Glance then uses to render each
 * placed widget.
 */
package app.pritanix.feature.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * The receiver that hosts [DoodleWidget].
 */
class DoodleWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DoodleWidget()
}
