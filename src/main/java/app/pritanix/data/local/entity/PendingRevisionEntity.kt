/*
 * Room table of pending revisions keyed by pendingId, each holding a payload, state string,
 * attempt count and last failure text for one cached note.
 */
package app.pritanix.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The cascade removes a note's pending rows along with the note; the noteId-then-createdAt index
 * serves per-note lookups in creation order.
 */
@Entity(
    tableName = "pending_revisions",
    foreignKeys = [
        ForeignKey(
            entity = CachedNoteEntity::class,
            parentColumns = ["noteId"],
            childColumns = ["noteId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("noteId", "createdAt"), Index("roomId")]
)
data class PendingRevisionEntity(
    @PrimaryKey
    val pendingId: String,
    val noteId: String,
    val baseSequence: Int,
    val payload: String,
    val liveSessionId: String?,
    val state: String,
    val attempts: Int,
    val lastFailure: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val roomId: String? = null
)
