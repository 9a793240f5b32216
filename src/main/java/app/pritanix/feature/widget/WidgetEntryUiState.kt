package app.pritanix.feature.widget

/**
 * What the widget entry screen can show right now: the note, or the reason it
 * cannot be shown ([unavailable], [conversationGone], [empty]).
 */
data class WidgetEntryUiState(
    val noteId: String? = null,
    val previewPath: String? = null,
    val unavailable: Boolean = false,
    val conversationGone: Boolean = false,
    val loading: Boolean = true,
    val empty: Boolean = false,
)
