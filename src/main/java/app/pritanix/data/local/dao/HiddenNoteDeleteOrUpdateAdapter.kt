package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.HiddenNoteEntity

/**
 * The update half of the hidden-note upsert pair. It rewrites the key with the same value, so a
 * repeated hide changes nothing.
 */
public class HiddenNoteDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<HiddenNoteEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `hidden_notes` SET `noteId` = ? WHERE `noteId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: HiddenNoteEntity) {
    statement.bindText(1, entity.noteId)
    statement.bindText(2, entity.noteId)
  }
}
