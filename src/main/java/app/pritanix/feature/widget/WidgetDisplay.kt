package app.pritanix.feature.widget

import app.pritanix.domain.widget.WidgetContent

/** What a placed widget has to show: a conversation, to set up, or nothing chosen. */
sealed interface WidgetDisplay {
    /** Content ready to be rendered. */
    data class Ready(val content: WidgetContent) : WidgetDisplay

    /** A conversation is chosen but its content is still being set up. */
    data class SettingUp(val conversationId: String) : WidgetDisplay

    /** No conversation is bound to this widget. */
    data object Unconfigured : WidgetDisplay
}
