/*
 * Room table of cached revisions keyed by revisionId, each row tied to a cached note by noteId, so
 * deleting that note row deletes all of its revisions.
 */
package app.pritanix.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite index on noteId then sequence serves queries that filter by note and order or
 * range by sequence; roomId has its own index.
 */
@Entity(
    tableName = "cached_revisions",
    primaryKeys = ["revisionId"],
    foreignKeys = [
        ForeignKey(
            entity = CachedNoteEntity::class,
            parentColumns = ["noteId"],
            childColumns = ["noteId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("noteId", "sequence"), Index("roomId")]
)
data class CachedRevisionEntity(
    val revisionId: String,
    val noteId: String,
    val sequence: Int,
    val baseSequence: Int,
    val authorUserId: String,
    val authorDeviceId: String,
    val liveSessionId: String?,
    val contentHash: String,
    val createdAt: Long,
    val cachedAt: Long,
    val roomId: String? = null
)
