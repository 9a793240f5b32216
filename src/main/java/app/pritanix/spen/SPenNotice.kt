/*
 * Posts and removes a single S Pen eject notification under one fixed id and channel, so a new
 * post replaces the previous one and clear removes it. post first checks the notification
 * permission and makes sure the channel exists. It then builds a collapsed notification whose body
 * opens MainActivity, deep-linking to a draft when a target is given. With a target, it also adds
 * an expanded custom layout and matching actions for three draft starts, each a separate
 * PendingIntent built by open.
 */
package app.pritanix.spen

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.pritanix.MainActivity
import app.pritanix.core.R
import app.pritanix.feature.canvas.NewNoteStart

/**
 * The notification posted for an S Pen eject.
 *
 * The body opens the app, or a draft for the target conversation when there is
 * one; with a target, the expanded view adds camera, gallery and blank tiles.
 */
object SPenNotice {

    /** The conversation a new note is drafted for. */
    data class Target(val conversationId: String, val title: String) {
        /**
         * A blank or whitespace-only title shows the localized unnamed-conversation text instead.
         */
        fun shownTitle(context: Context): String =
            title.ifBlank { context.getString(R.string.conversation_unnamed) }
    }

    fun post(context: Context, target: Target?) {
        // On Android 13 and later without the runtime permission, nothing is posted and the
        // channel is not created.
        if (!permitted(context)) return
        // Creating a channel whose id already exists is allowed, so this can run on every post.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.spen_channel), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = context.getString(R.string.spen_channel_description) },
        )

        // Request code 0 belongs to the body; with no target the link is null, so the intent only
        // launches the app.
        val open = open(context, 0, target?.let { "nibi://draft/${it.conversationId}" })
        val collapsed = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_nibi)
            .setContentTitle(
                if (target == null) context.getString(R.string.spen_draw_with_nibi)
                else context.getString(R.string.spen_draw_for, target.shownTitle(context)),
            )
            .setContentText(context.getString(R.string.spen_tap_to_start))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setAutoCancel(true)
            .setContentIntent(open)

        if (target != null) {
            val camera = start(context, 1, target, "camera")
            val pick = start(context, 2, target, "gallery")
            // The camera and gallery tiles pass a plain word as start, while the blank tile passes
            // an encoded paper start; codes 1 to 3 keep the tiles apart from the body and from
            // each other.
            val blank = start(context, 3, target, blankStart())
            val expanded = RemoteViews(context.packageName, app.pritanix.R.layout.spen_notice_big).apply {
                setTextViewText(app.pritanix.R.id.spen_notice_title, context.getString(R.string.spen_draw_for, target.shownTitle(context)))
                setOnClickPendingIntent(app.pritanix.R.id.spen_tile_camera_button, camera)
                setOnClickPendingIntent(app.pritanix.R.id.spen_tile_gallery_button, pick)
                setOnClickPendingIntent(app.pritanix.R.id.spen_tile_blank_button, blank)
            }
            // The decorated style keeps the system header around the custom expanded view.
            collapsed
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomBigContentView(expanded)
                // The tiles are also offered as actions.
                .addAction(0, context.getString(R.string.spen_tile_camera), camera)
                .addAction(0, context.getString(R.string.spen_tile_gallery), pick)
                .addAction(0, context.getString(R.string.spen_tile_blank), blank)
        }
        // The fixed id makes each post replace any earlier eject notice instead of adding another.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, collapsed.build())
    }

    fun clear(context: Context) = NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)

    private fun start(context: Context, code: Int, target: Target, start: String) =
        open(context, code, "nibi://draft/${target.conversationId}?start=$start")

    /** A blank paper start, in the note-start encoding. */
    private fun blankStart(): String = NewNoteStart.Paper(-15000801).encode()

    private fun open(context: Context, code: Int, link: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            if (link != null) {
                action = Intent.ACTION_VIEW
                data = Uri.parse(link)
            }
            // NEW_TASK lets the activity start from the notification, and REORDER_TO_FRONT with
            // SINGLE_TOP brings an existing MainActivity forward instead of stacking a new one.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
        }
        // FLAG_UPDATE_CURRENT makes a later post with the same code and a matching intent refresh
        // the existing PendingIntent.
        return PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private const val CHANNEL_ID = "spen-eject"
    private const val NOTIFICATION_ID = 1508
}
