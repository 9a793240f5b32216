/*
 * Posts tray notifications for parsed group push events. Both public methods follow the same path:
 * check the notification permission, make sure the channel exists, build a deep-link intent for
 * the conversation, and post under the conversation id as the tag with a fixed id. Because the tag
 * and id are shared, a later change or revocation for the same conversation replaces the earlier
 * tray entry instead of stacking. The body text comes from the group text builders and is resolved
 * against the application context.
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

/**
 * Shows the device-local tray text for group pushes. The group name and display names resolve on
 * the device. If notification permission is not granted, nothing is shown.
 */
@Singleton
class GroupNotifications @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Returns silently without permission. A blank group name falls back to the generic title
     * resource.
     */
    fun show(event: GroupChangedEvent) {
        if (!permitted()) return
        ensureChannel()
        // This is an implicit VIEW intent on the conversation deep link. Any blank or odd
        // characters in conversationId go into the URI path unchanged.
        val openChat = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("nibi://conversation/${event.conversationId}"),
        ).apply {
            // Pinning the package means the deep link resolves only to an activity in this app.
            setPackage(context.packageName)
            // CLEAR_TOP drops activities stacked above an existing instance of the target, so
            // tapping lands on the conversation rather than on top of old screens.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val title = event.groupName.ifBlank { context.getString(R.string.notif_group_title) }
        // The request code comes from conversationId.hashCode(). With FLAG_UPDATE_CURRENT, a
        // repeat alert for the same conversation updates the existing PendingIntent.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_nibi)
            .setContentTitle(title)
            .setContentText(groupChangedText(event).resolve(context))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    event.conversationId.hashCode(),
                    openChat,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        // Using the same tag and NOTIFICATION_ID as showAccessRevoked means either call replaces
        // the other's entry for that conversation.
        NotificationManagerCompat.from(context)
            .notify(event.conversationId, NOTIFICATION_ID, notification)
    }

    /**
     * Tray text for a `GROUP_ACCESS_REVOKED` push: the participant lost access to this group. The
     * group name resolves here on-device and the text comes from string resources.
     */
    fun showAccessRevoked(event: GroupAccessRevokedEvent) {
        // Follows the same permission, channel, intent and post sequence as show. Only the body
        // text differs.
        if (!permitted()) return
        ensureChannel()
        val openChat = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("nibi://conversation/${event.conversationId}"),
        ).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_nibi)
            .setContentTitle(event.groupName.ifBlank { context.getString(R.string.notif_group_title) })
            .setContentText(groupAccessRevokedText(event).resolve(context))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    event.conversationId.hashCode(),
                    openChat,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        NotificationManagerCompat.from(context)
            .notify(event.conversationId, NOTIFICATION_ID, notification)
    }

    /**
     * Below API 33 there is no runtime notification permission, so this is true. From API 33 on,
     * it needs POST_NOTIFICATIONS to be granted.
     */
    private fun permitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * This runs on every post. Creating a channel whose id already exists does not duplicate it;
     * only its name and description get refreshed.
     */
    private fun ensureChannel() {
        // If the manager is unavailable, the method returns without a channel, and the caller
        // still goes on to notify.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_groups),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = context.getString(R.string.notif_channel_groups_description) }
        manager.createNotificationChannel(channel)
    }

    /**
     * CHANNEL_ID ties the builder and ensureChannel to one channel, so both must change together.
     */
    private companion object {
        /** Notification channel for group alerts. */
        const val CHANNEL_ID = "groups"

        // NotificationManagerCompat keys on tag (conversationId) + id, so a fixed id collapses
        // repeated changes for the same conversation into one tray entry.
        const val NOTIFICATION_ID = 3
    }
}
