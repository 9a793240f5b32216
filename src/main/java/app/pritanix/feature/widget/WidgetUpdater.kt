/*
 * Keeps the stored Glance state of each placed DoodleWidget in line with its conversation's note,
 * then re-renders all of them. update walks the widget ids and picks a target note from the note
 * already shown and the incoming change. It loads that note's content through withPicture, which
 * may compose a missing picture from the note's current revision and read again. It then writes
 * the content and byMe flag, or an error message, into that widget's state. The returned flag
 * tells the caller whether update should run again later.
 */
package app.pritanix.feature.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.glance.state.PreferencesGlanceStateDefinition
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.widget.ShownNote
import app.pritanix.domain.widget.WidgetChange
import app.pritanix.domain.widget.WidgetContent
import app.pritanix.domain.widget.WidgetContentSource
import app.pritanix.domain.widget.decideWidgetNote

/**
 * Refreshes every placed widget whose conversation is the dirty one. Widgets
 * without a known conversation are skipped.
 */
class WidgetUpdater(
    private val context: Context,
    private val content: WidgetContentSource,
    private val conversations: ConversationRepository,
    private val notes: NoteRepository,
) {
    /**
     * Caches the result of content.myUserId(); a null answer is not kept, so the next call asks
     * again.
     */
    private var myId: String? = null

    /** True if a refreshed widget was offline or its picture is still missing, so a retry is due. */
    suspend fun update(only: String?, change: WidgetChange? = null, network: Boolean = true): Boolean {
        val widget = DoodleWidget()
        val mgr = GlanceAppWidgetManager(context)
        val ids = mgr.getGlanceIds(DoodleWidget::class.java)
        // With no placed widgets, nothing is read or re-rendered and no retry is reported.
        if (ids.isEmpty()) return false

        var retry = false
        ids.forEach { id ->
            val conversationId = conversationIdFor(context, id) ?: return@forEach
            if (!shouldRefreshWidget(only, conversationId)) return@forEach

            // The conversation list is synced only when the network may be used.
            if (network) conversations.conversations()
            notes.notes(conversationId)
            val state = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
            // A widget with no stored note id has no shown note; a missing shownByMe key counts as
            // false.
            val shown = state[WidgetKeys.noteId]?.let { ShownNote(it, state[WidgetKeys.shownByMe] == true) }
            val target = decideWidgetNote(
                shown,
                change,
            )
            when (val fresh = withPicture(conversationId, target, network)) {
                is AppResult.Success -> {
                    val creator = fresh.value.creatorUserId
                    // A known creator decides. Otherwise the change's flag applies only if the
                    // change names the very note loaded: a change for note A while note B was
                    // loaded falls through to the shown note's flag.
                    val byMe = when {
                        creator != null -> creator == currentUserId()
                        change != null && fresh.value.noteId == change.noteId -> change.byMe
                        // Without a known creator, the flag of the note already shown stays.
                        shown != null && fresh.value.noteId == shown.noteId -> shown.byMe
                        else -> false
                    }
                    // A pinned note without a preview path asks for a retry even when the stored
                    // state below is left unchanged.
                    if (fresh.value.noteId != null && fresh.value.previewPath == null) retry = true
                    updateAppWidgetState(context, PreferencesGlanceStateDefinition, id) { prefs ->
                        if (keepsPreviousPicture(prefs, fresh.value)) {
                            prefs
                        } else {
                            prefs.toMutablePreferences().also {
                                it.storeWidgetContent(fresh.value)
                                it[WidgetKeys.shownByMe] = byMe
                            }
                        }
                    }
                }
                is AppResult.Failure ->
                    if (fresh.error is DomainError.Offline) {
                        retry = true
                        updateAppWidgetState(context, PreferencesGlanceStateDefinition, id) { prefs ->
                            prefs.toMutablePreferences().also {
                                it[WidgetKeys.error] = message(fresh.error)
                            }
                        }
                    }
                    else updateAppWidgetState(context, PreferencesGlanceStateDefinition, id) { prefs ->
                        prefs.toMutablePreferences().also {
                            it[WidgetKeys.error] = message(fresh.error)
                        }
                    }
            }
        }
        // Runs once, after every state write, and re-renders all DoodleWidget instances, including
        // the ones skipped above.
        widget.updateAll(context)
        return retry
    }

    private suspend fun withPicture(
        conversationId: String,
        noteId: String?,
        network: Boolean = true,
    ): AppResult<WidgetContent> {
        val first = withPictureRead(noteId, conversationId)
        // Without network the first read is final. With network, a second read happens only after
        // composing a picture for a pinned note that has no preview and whose cached note has a
        // current revision. Any failure along the way returns the first read.
        if (!network) return first
        val cached = (first as? AppResult.Success)?.value ?: return first
        val pinned = cached.noteId ?: return first
        if (cached.previewPath != null) return first
        val note = (notes.cachedNote(pinned) as? AppResult.Success)?.value ?: return first
        val revision = note.currentRevisionId ?: return first
        // The picture is missing: compose it from the note's current revision, then read again.
        notes.composite(pinned, revision)
        // This result is returned as is, so a preview that is still missing makes update ask for a
        // retry.
        return withPictureRead(noteId, conversationId)
    }

    /**
     * A null note id asks the source for the conversation's content without naming a note.
     */
    private suspend fun withPictureRead(noteId: String?, conversationId: String): AppResult<WidgetContent> =
        if (noteId == null) content.content(conversationId)
        else content.content(conversationId, noteId)

    private suspend fun currentUserId(): String? =
        myId ?: content.myUserId().also { myId = it }

    /**
     * Maps errors to the text shown on the widget: a Service 404 reads as "No longer available",
     * and every other non-offline failure as "Unavailable".
     */
    private fun message(error: DomainError) = when (error) {
        is DomainError.Offline -> "Offline"
        is DomainError.Service -> if (error.status == 404) "No longer available" else "Unavailable"
        else -> "Unavailable"
    }
}
