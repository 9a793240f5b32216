/*
 * Helpers that move widget state into DataStore preferences. They decide whether the stored
 * preview picture is kept, whether a refresh request applies to a given widget, and how a
 * WidgetContent is written to the WidgetKeys entries.
 */
@file:JvmName("WidgetRefreshWorkerKt")

package app.pritanix.feature.widget

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import app.pritanix.domain.widget.WidgetContent
import java.io.File

/**
 * This is true only when the new content has a note but no preview while a preview is still
 * stored. For example, noteId "n1", a null previewPath and a stored "/a.png" give true.
 */
internal fun keepsPreviousPicture(current: Preferences, next: WidgetContent): Boolean =
    next.noteId != null && next.previewPath == null &&
        current[WidgetKeys.previewPath] != null

/**
 * A null request targets every widget, and otherwise only the widget with a matching id is
 * refreshed.
 */
internal fun shouldRefreshWidget(requestedConversationId: String?, widgetConversationId: String): Boolean =
    requestedConversationId == null || requestedConversationId == widgetConversationId

internal fun MutablePreferences.storeWidgetContent(value: WidgetContent) {
    this[WidgetKeys.conversationId] = value.conversationId
    this[WidgetKeys.title] = value.title
    // Null note and preview values remove their keys, so stale values are not left behind.
    value.noteId?.let { this[WidgetKeys.noteId] = it } ?: remove(WidgetKeys.noteId)
    val preview = value.previewPath?.also { this[WidgetKeys.previewPath] = it }
        ?: run { remove(WidgetKeys.previewPath); null }
    // The version is the preview file's modification time. It is 0 when there is no preview or the
    // lookup throws, and File.lastModified also gives 0 for a missing file.
    this[WidgetKeys.pictureVersion] = preview?.let { runCatching { File(it).lastModified() }.getOrNull() } ?: 0L
    this[WidgetKeys.updatedAt] = value.updatedAt
    // Storing content clears any earlier error code.
    remove(WidgetKeys.error)
}
