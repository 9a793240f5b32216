package app.pritanix.feature.widget

/**
 * What the widget configuration picker can show right now.
 */
data class WidgetConfigurationUiState(
    val conversations: List<WidgetChoice> = emptyList(),
    /** Message resource to show, or null when there is nothing to report. */
    val message: Int? = null,
    /** Whether an account is required before a conversation can be chosen. */
    val needsAccount: Boolean = false,
    val loading: Boolean = false,
    /** The conversation currently selected, if any. */
    val selectedId: String? = null,
    /** Whether the current selection was made by the user rather than preselected. */
    val chosenByHand: Boolean = false,
    val saving: Boolean = false,
    val saveFailed: Boolean = false,
) {
    /**
     * The list is empty and a message is set while nothing is loading.
     */
    val failedEmpty: Boolean get() = conversations.isEmpty() && message != null && !loading
}
