/*
 * Turns pending Live Note invites into high-priority system notifications and removes them again.
 * show checks the notification permission, makes sure the channel exists, takes its text from
 * liveInviteText and posts a notification that times out at the invite's expiry and opens the
 * invite through an in-app deep link. Each notification is keyed by the tag from tagFor together
 * with the shared NOTIFICATION_ID. remove cancels exactly the pair that show posted, and showing
 * the same invite again replaces its notification.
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
import app.pritanix.domain.live.PendingLiveInvite
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Notification presentation for Live Note invites.
 */
@Singleton
class LiveInviteNotifications @Inject constructor(
    @ApplicationContext private val context: Context,
) : LiveInviteSurface {

    override fun show(invite: PendingLiveInvite, now: Long) {
        if (!permitted()) return
        ensureChannel()
        val (title, body) = liveInviteText(invite)
        // This is the time left before expiry. For example, expiresAtMillis 60000 and now 45000
        // give 15000, so setTimeoutAfter dismisses the notification after 15 seconds.
        val remaining = invite.expiresAtMillis - now
        // An invite that has already expired is not shown.
        if (remaining <= 0) return

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_nibi)
            .setContentTitle(title.resolve(context))
            .setContentText(body.resolve(context))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setTimeoutAfter(remaining)
            .setContentIntent(openInvite(invite))
            .build()

        // The tag carries the invite id, so several invites can be shown at once even though they
        // all share one notification id.
        NotificationManagerCompat.from(context).notify(tagFor(invite.inviteId), NOTIFICATION_ID, notification)
    }

    override fun remove(inviteId: String) {
        NotificationManagerCompat.from(context).cancel(tagFor(inviteId), NOTIFICATION_ID)
    }

    private fun openInvite(invite: PendingLiveInvite): PendingIntent {
        val uri = Uri.parse("$NOTE_SCHEME://$LIVE_INVITE_HOST/${invite.inviteId}")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Limiting the intent to this package keeps the deep link from resolving to another
            // app's activity.
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(EXTRA_INVITE_ID, invite.inviteId)
        }
        // The request code is the hash of the invite id, so each invite gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of a matching one, and
        // FLAG_IMMUTABLE stops the receiver from changing the intent.
        return PendingIntent.getActivity(
            context,
            invite.inviteId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Below API 33, posting notifications needs no runtime permission, so it is treated as
     * granted.
     */
    private fun permitted(): Boolean = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    private fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_live),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = context.getString(R.string.notif_channel_live_description) }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "live-invites"
        const val NOTE_SCHEME = "nibi"
        const val LIVE_INVITE_HOST = "live-invite"
        const val NOTIFICATION_ID = 2
        const val EXTRA_INVITE_ID = "app.pritanix.extra.LIVE_INVITE_ID"

        fun tagFor(inviteId: String): String = "live-invite:$inviteId"
    }
}
