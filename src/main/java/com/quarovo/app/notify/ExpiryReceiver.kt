package com.quarovo.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quarovo.app.data.Dates
import com.quarovo.app.data.Db
import com.quarovo.app.data.Rules

/** One of these is scheduled per pack that isn't used up, 30 days before expiry. */
class ExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields 0L, and the lookup below then returns early unless some pack has
        // that id.
        val packId = intent.getLongExtra(ReminderScheduler.EXTRA_PACK_ID, 0L)
        val pack = Db(context).all().firstOrNull { it.id == packId } ?: return
        // Re-check at fire time: the pack may have been edited, renewed, used up, or deleted since scheduling.
        if (pack.isFinished() || pack.isExpired() || Dates.daysLeft(pack.expiry) > Rules.EXPIRY_WINDOW_DAYS) return

        // One id per pack, e.g. pack 7 → 1070, so a later reminder for the same pack replaces the
        // earlier one.
        Notify.post(
            context,
            id = packId.toInt() * 10 + 1000,
            title = "Pack expires in ${Dates.daysLeft(pack.expiry)} days",
            text = "${pack.title()} expires on ${Dates.format(pack.expiry)} with ${pack.remaining} lesson(s) unused. Use them or ask the school about an extension before they are lost."
        )
    }
}
