package app.pritanix.domain.note

/**
 * Derives "Drawn together" occasions from the revision log — not from author-device identity.
 *
 * The occasion key is the Room when one produced the revision ([Revision.roomId]), else the
 * Together session ([Revision.liveSessionId]); solo revisions have no occasion. Saves from the
 * same occasion group together and saves from two separate occasions never merge.
 */
object SharedOccasions {

    /**
     * Each occasion's authors, in the order they first contributed to it (by revision sequence).
     * Solo drawing is absent because it has nothing to group.
     */
    fun contributors(revisions: List<Revision>): Map<String, List<String>> {
        val result = LinkedHashMap<String, MutableList<String>>()
        // Sorting by sequence makes each author list follow first contribution, and the map keeps
        // occasions in order of first appearance.
        for (revision in revisions.sortedBy { it.sequence }) {
            val occasion = revision.roomId ?: revision.liveSessionId ?: continue
            val authors = result.getOrPut(occasion) { mutableListOf() }
            // Deduplicates by user, so two devices of one person count once.
            if (revision.authorUserId !in authors) authors += revision.authorUserId
        }
        return result
    }

    /** Whether [revision] belongs to a shared occasion that more than one person contributed to. */
    fun drawnTogether(revision: Revision, revisions: List<Revision>): Boolean {
        val occasion = revision.roomId ?: revision.liveSessionId ?: return false
        // An occasion absent from revisions counts as zero contributors.
        return (contributors(revisions)[occasion]?.size ?: 0) > 1
    }
}
