package app.pritanix.domain.note

/**
 * One saved version of a note. Metadata only.
 *
 * A revision carries a single attribution ([authorUserId]/[authorDeviceId]).
 *
 * [liveSessionId] is the id of the Watch Together session that produced this revision, `null`
 * for solo drawing. It is not a revision boundary and not unique: several revisions may share it,
 * with only `sequence` distinguishing them.
 *
 * [contentHash] identifies the saved content of this version.
 */
data class Revision(
    val revisionId: String,
    val noteId: String,
    val sequence: Int,
    val baseSequence: Int,
    val authorUserId: String,
    val authorDeviceId: String,
    val liveSessionId: String?,
    /**
     * The Together Room this revision came from — null for a solo session.
     */
    val roomId: String? = null,
    val contentHash: String,
    val createdAt: Long,
)
