/*
 * Turns a note push into a tray notification. show checks the notification permission, makes sure
 * the channel exists, then picks the text and deep link from the event's type, revision id and
 * conversation id. It posts the entry tagged by note id. No state is kept between calls: each call
 * rebuilds the channel, the intent and the notification.
 */
package app.pritanix.data.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import app.pritanix.core.R
import app.pritanix.core.ui.UiText

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Shows the tray entry for a note push while the app is in the background. The sender's name
 * resolves on the device. If notification permission is not granted, nothing is shown.
 */
@Singleton
class NoteNotifications @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun show(event: NoteEvent) {
        // A missing permission drops the event silently; it is not queued for later.
        if (!permitted()) return
        // Runs on every show. Registering an existing channel id again only updates its name and
        // description.
        ensureChannel()
        // A blank or empty name gives the "someone" text, used both as the title and inside the
        // body.
        val sender = nameOrSomeone(event.senderDisplayName)
        // Any type other than the two named ones reads as new only when revisionId is blank. For
        // example, NOTE_DELIVERED with revisionId "" (which NoteEvent.from gives for a missing
        // field) is new, while NOTE_DELIVERED with revisionId "r2" reads as modified.
        val body = when (event.eventType) {
            "NOTE_DELETED" -> UiText.Res(R.string.notif_note_deleted, sender)
            "REVISION_REMOVED" -> UiText.Res(R.string.notif_note_modified, sender)
            else -> if (event.revisionId.isBlank()) {
                UiText.Res(R.string.notif_note_new, sender)
            } else {
                UiText.Res(R.string.notif_note_modified, sender)
            }
        }
        // A deleted note can't be opened, so its entry opens the conversation instead.
        val target = if (event.eventType == "NOTE_DELETED" && event.conversationId.isNotBlank()) {
            "nibi://conversation/${event.conversationId}"
        } else {
            "nibi://note/${event.noteId}"
        }
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(target)).apply {
            // Limits the view intent to this app's package, so another app that handles the same
            // scheme is not offered the link.
            setPackage(context.packageName)
            // NEW_TASK is needed to start an activity from outside an activity. CLEAR_TOP reuses a
            // running instance and drops the activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The request code is the note id's hash. FLAG_UPDATE_CURRENT refreshes a matching pending
        // intent, and FLAG_IMMUTABLE is required on Android 12 and later.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_nibi)
            .setContentTitle(sender.resolve(context))
            .setContentText(body.resolve(context))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    event.noteId.hashCode(),
                    open,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        // Tagged by note with a fixed id, so a later push for the same note replaces its entry.
        NotificationManagerCompat.from(context).notify(event.noteId, NOTIFICATION_ID, notification)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so earlier
     * versions count as permitted.
     */
    private fun permitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun ensureChannel() {
        // With no manager the channel is skipped, but show still goes on to notify.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_doodles),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = context.getString(R.string.notif_channel_doodles_description) }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        /** Notification channel for notes. */
        const val CHANNEL_ID = "doodles"

        /**
         * Shared by every note; the note-id tag is what tells the entries apart.
         */
        const val NOTIFICATION_ID = 1
    }
}
