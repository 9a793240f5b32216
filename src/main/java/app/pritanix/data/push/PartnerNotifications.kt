/*
 * Builds and posts tray notifications for partner proposals and acceptances. Each public show
 * overload picks the title and body text and a deep-link URI. The shared private show then checks
 * the notification permission, registers the channel, and wraps an in-app ACTION_VIEW intent in an
 * immutable PendingIntent. It posts under the event's requestId as the tag. Without permission
 * nothing is posted.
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
 * Shows the partner event as a tray notification. Tap deep-links — a freshly
 * paired peer to the partnered link, anything else to the contacts list.
 */
@Singleton
class PartnerNotifications @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun show(event: PartnerProposedEvent) {
        show(partnerProposedText(event), event.requestId, CONTACTS_URI)
    }

    /**
     * Opens the partnered link for the peer when peerUserId is present; a blank id falls back to
     * the contacts list.
     */
    fun show(event: PartnerAcceptedEvent) {
        show(partnerAcceptedText(event), event.requestId, partneredUri(event))
    }

    private fun show(
        text: Pair<UiText, UiText>,
        tag: String,
        uri: String,
    ) {
        // Returns before creating the channel, so a denied permission on API 33+ drops the event
        // silently.
        if (!permitted()) return
        ensureChannel()
        val (name, body) = text

        // setPackage keeps the nibi URI from resolving to another app's activity; NEW_TASK is
        // required because the context is the application, not an activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .setPackage(context.packageName)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )

        // The PendingIntent request code is the tag's hash, tying each content intent to its
        // event's requestId.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_nibi)
            .setContentTitle(name.resolve(context))
            .setContentText(body.resolve(context))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    tag.hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

        // Tag-by-event keeps repeat proposals/acceptances from replacing each other.
        @Suppress("MissingPermission")
        NotificationManagerCompat.from(context)
            .notify(tag, NOTIFICATION_ID, notification)
    }

    private fun permitted(): Boolean {
        // Runtime notification permission exists only from TIRAMISU, so older versions are always
        // permitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs before every post; creating a channel whose id already exists updates its name and
     * description rather than duplicating it.
     */
    private fun ensureChannel() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_partners),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notif_channel_partners_description)
        }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "partners"
        /**
         * Shared by every partner notification; the per-event tag keeps them distinct.
         */
        const val NOTIFICATION_ID = 4
    }
}
