/*
 * Re-arms the daily alarm, then summarises the packs Db reports as needing attention into one
 * notification with fixed ID 2000, so each day's post replaces the previous one.
 */
package com.quarovo.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quarovo.app.data.Dates
import com.quarovo.app.data.Db

/**
 * Runs once a day (re-armed each time it fires). Consolidates all packs that
 * need attention into a single summary notification.
 */
class DailyCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Done before the empty check so the daily chain keeps running on days when nothing needs
        // attention.
        ReminderScheduler.armDaily(context)

        val alerts = Db(context).alertPacks()
        if (alerts.isEmpty()) return

        val lines = alerts.take(3).map { p ->
            when {
                p.isExpired() -> "${p.title()}: expired ${Dates.format(p.expiry)}, ${p.remaining} lesson(s) unused"
                // Expired is tested first, so an expired low pack gets the expiry line; low packs
                // within seven days get the combined line.
                p.isLow() && Dates.daysLeft(p.expiry) <= 7 ->
                    "${p.title()}: only ${p.remaining} left and expires ${Dates.format(p.expiry)}"
                p.isLow() -> "${p.title()}: only ${p.remaining} of ${p.total} lessons left"
                else -> "${p.title()}: expires ${Dates.format(p.expiry)}, ${p.remaining} lesson(s) unused"
            }
        }
        // E.g. five alerts: three lines are shown, then "…and 2 more".
        val more = if (alerts.size > 3) "\n…and ${alerts.size - 3} more pack(s) need attention." else ""

        Notify.post(
            context,
            id = 2000,
            title = "${alerts.size} lesson pack(s) need attention",
            text = lines.joinToString("\n") + more
        )
    }
}
