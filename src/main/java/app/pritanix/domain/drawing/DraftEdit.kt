package app.pritanix.domain.drawing

/** One entry in a drawing draft's edit log. */
sealed interface DraftEdit {

    data class Added(val mark: Mark) : DraftEdit

    /**
     * Holds the mark before and after the edit; compaction keeps it by the after mark's id.
     */
    data class Changed(val before: Mark, val after: Mark) : DraftEdit

    /** Marks removed by an erasure, each with the index it held before removal. */
    data class Erased(
        val removed: List<IndexedValue<Mark>>,
        val liveSessionId: String?,
        val roomId: String?,
        val dismissed: Set<String> = emptySet(),
    ) : DraftEdit
}
