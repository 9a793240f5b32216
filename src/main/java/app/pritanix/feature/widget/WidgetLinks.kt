package app.pritanix.feature.widget

object WidgetLinks {
    fun open(conversationId: String, noteId: String?) =
        "nibi://widget/$conversationId" + (noteId?.let { "?noteId=$it" } ?: "")

    fun newNote(conversationId: String) =
        "nibi://widget/$conversationId?start=new"
}
