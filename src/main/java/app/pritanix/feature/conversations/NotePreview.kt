package app.pritanix.feature.conversations

/** The image a tile shows for a note, with the paths and revision ids of its history. */
data class NotePreview(
    val currentPath: String? = null,
    val historyPaths: List<String> = emptyList(),
    val historyRevisionIds: List<String> = emptyList(),
)
