/*
 * Room table holding one payload string and update time per draftKey.
 */
package app.pritanix.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "drawing_drafts")
data class DrawingDraftEntity(
    @PrimaryKey val draftKey: String,
    val payload: String,
    val updatedAt: Long
)
