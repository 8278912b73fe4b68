/*
 * Posts reminder notifications on one shared channel. post creates the channel on first use,
 * returns silently when notifications are disabled or permission is refused, and builds an
 * expandable notification that opens MainActivity when tapped. Callers pick the ID, and posting
 * again with the same ID replaces the earlier notification.
 */
package com.quarovo.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quarovo.app.MainActivity
import com.quarovo.app.data.QuaroVo

object Notify {
    const val CHANNEL_ID = "pack_reminders"

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        // Created only once; later calls find the channel and skip.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Pack reminders",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Low-balance and expiry reminders for your lesson packs"
            }
            nm.createNotificationChannel(ch)
        }
    }

    fun post(context: Context, id: Int, title: String, text: String) {
        ensureChannel(context)
        // Disabled notifications end the call before any intent or builder work.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent to MainActivity.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // BigTextStyle lets multi-line text, such as the daily summary, expand fully.
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, n)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted; nothing is posted.
        }
    }

    fun postLowBalance(context: Context, pack: QuaroVo) {
        val left = pack.remaining
        val title = when {
            // Zero gets the used-up wording; one drops the plural, e.g. "Only 1 lesson left".
            left == 0 -> "Pack used up"
            else -> "Only $left lesson${if (left == 1) "" else "s"} left"
        }
        val text = when {
            left == 0 -> "${pack.title()} is finished (${pack.total} of ${pack.total} used). Time to renew if you want to keep going."
            else -> "${pack.title()} has $left of ${pack.total} lessons left. Consider renewing soon so you don't run out mid-course."
        }
        // ID is pack id plus 3000, e.g. pack 7 posts as 3007, so a later alert for the same pack
        // replaces the earlier one.
        post(context, id = pack.id.toInt() + 3000, title = title, text = text)
    }
}
