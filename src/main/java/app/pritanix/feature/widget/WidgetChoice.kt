/*
 * Describes one conversation offered as a widget choice, with its title and suggested flag; kind
 * defaults to FRIEND.
 */
package app.pritanix.feature.widget

data class WidgetChoice(
    val conversationId: String,
    val title: String,
    val suggested: Boolean,
    val kind: WidgetChoiceKind = WidgetChoiceKind.FRIEND,
)
