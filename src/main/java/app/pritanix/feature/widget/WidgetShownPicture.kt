/*
 * Finds the preview path shown for a conversation and note, or null.
 */
package app.pritanix.feature.widget

interface WidgetShownPicture {
    suspend fun previewFor(conversationId: String, noteId: String?): String?
}
