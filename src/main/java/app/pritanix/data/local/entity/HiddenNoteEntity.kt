/*
 * Room table of note ids only, one row per id.
 */
package app.pritanix.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hidden_notes")
data class HiddenNoteEntity(
    @PrimaryKey val noteId: String
)
