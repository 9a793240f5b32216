/*
 * Posts a tray notification when an invitation is accepted, opening the conversation, or the home
 * screen, on tap. show checks permission, makes sure the channel exists, builds the text from the
 * event, then posts with the conversation id as tag, so a later event for the same conversation
 * replaces its notification.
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
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class InvitationNotifications @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun show(event: InvitationAcceptedEvent) {
        if (!permitted()) return
        ensureChannel()
        val (title, body) = invitationAcceptedText(event)
        // A blank conversation id falls back to the home link.
        val target = if (event.conversationId.isNotBlank()) {
            "nibi://conversation/${event.conversationId}"
        } else {
            "nibi://home"
        }
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(target)).apply {
            // Restricting the intent to this package keeps the deep link from resolving to another
            // app.
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Using the conversation id's hash as the request code keeps pending intents for different
        // conversations apart; FLAG_UPDATE_CURRENT updates a matching one in place.
        val notification = NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_nibi)
            .setContentTitle(title.resolve(context))
            .setContentText(body.resolve(context))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    event.conversationId.hashCode(),
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        NotificationManagerCompat.from(context).notify(event.conversationId, NOTIFICATION_ID, notification)
    }

    /**
     * Below API 33 (TIRAMISU) notifications need no runtime grant, so only newer versions check
     * POST_NOTIFICATIONS.
     */
    private fun permitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun ensureChannel() {
        // Creating an existing channel again keeps its importance and only refreshes the name and
        // description, so this can run on each show; a missing manager skips it.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notif_channel_invitations),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = context.getString(R.string.notif_channel_invitations_description) },
        )
    }

    private companion object {
        const val CHANNEL_ID = "invitations"
        /**
         * Fixed id shared by all these notifications; the tag passed to notify is what tells them
         * apart.
         */
        const val NOTIFICATION_ID = 2
    }
}
