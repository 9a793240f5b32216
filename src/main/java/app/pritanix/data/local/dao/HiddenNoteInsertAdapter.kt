package app.pritanix.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.HiddenNoteEntity

/**
 * The insert half of the hidden-note upsert pair; the table holds only the key.
 */
public class HiddenNoteInsertAdapter : EntityInsertAdapter<HiddenNoteEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `hidden_notes` (`noteId`) VALUES (?)"

  protected override fun bind(statement: SQLiteStatement, entity: HiddenNoteEntity) {
    statement.bindText(1, entity.noteId)
  }
}
