package com.quarovo.app.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quarovo.app.data.Dates
import com.quarovo.app.data.Db
import com.quarovo.app.data.QuaroVo
import com.quarovo.app.data.Rules
import java.util.Calendar

/**
 * Schedules "an expiry is coming up" reminders.
 *
 * These fire at 09:00, 30 days before a pack's expiry date, regardless of how
 * many lessons remain.
 *
 * Low-balance alerts are not scheduled per pack. Instead a daily check at 09:00
 * re-reads all packs from the database and fires a single combined "this needs
 * attention" notification if any pack currently needs attention.
 */
object ReminderScheduler {

    private const val PREFS = "reminder_prefs"
    private const val KEY_IDS = "scheduled_pack_ids"
    const val EXTRA_PACK_ID = "pack_id"
    const val EXTRA_PACK_TITLE = "pack_title"
    /**
     * This cannot equal any per-pack code 10*id+1, because it does not end in 1.
     */
    private const val DAILY_CODE = 999999

    /**
     * Keeps the local calendar day of dayStartMillis and moves the time to exactly 09:00:00.000.
     */
    private fun at9am(dayStartMillis: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = dayStartMillis
        c.set(Calendar.HOUR_OF_DAY, 9)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    // Alarm request code per pack: 10*id + 1.
    private fun expiryCode(packId: Long): Int = (packId * 10L + 1L).toInt()

    /**
     * PendingIntents match on component and request code, not extras. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing match.
     */
    private fun expiryIntent(context: Context, pack: QuaroVo): PendingIntent {
        val intent = Intent(context, ExpiryReceiver::class.java).apply {
            putExtra(EXTRA_PACK_ID, pack.id)
            putExtra(EXTRA_PACK_TITLE, pack.title())
        }
        return PendingIntent.getBroadcast(
            context, expiryCode(pack.id), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun dailyIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, DAILY_CODE, Intent(context, DailyCheckReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun setAlarm(context: Context, at: Long, pi: PendingIntent) {
        // Times already past are skipped. A pack already inside its 30-day window gets no new
        // expiry alarm.
        if (at <= System.currentTimeMillis()) return
        context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    /** (Re)arms the one-shot daily check at the next upcoming 09:00. */
    fun armDaily(context: Context) {
        // Example: called at 10:15 → tomorrow 09:00. Called at 08:00 → today 09:00.
        val today9 = at9am(Dates.todayStart())
        val next = if (today9 > System.currentTimeMillis()) today9
        else at9am(Dates.addDays(Dates.todayStart(), 1))
        setAlarm(context, next, dailyIntent(context))
    }

    /**
     * Recomputes the set of scheduled expiry alarms from scratch: cancels every
     * previously-scheduled one (whether its pack is still current or not — some
     * may be deleted/renewed/no-longer-eligible) and schedules a fresh one for
     * every non-finished pack. Persists each pack's ID so the next call can find
     * and cancel its alarm.
     */
    fun rescheduleAll(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Cancel everything previously scheduled (best-effort: reconstructs the PendingIntent by pack ID).
        for (sid in prefs.getStringSet(KEY_IDS, emptySet()).orEmpty()) {
            val id = sid.toLongOrNull() ?: continue
            // Only the id feeds the request code. The other fields are unused here.
            am.cancel(expiryIntent(context, QuaroVo(id, "", "", "", 0, 0, 0, 0)))
        }

        val packs = Db(context).all()
        val newIds = mutableSetOf<String>()
        for (p in packs) {
            // Every pack id is recorded, finished ones too, so the next call also cancels their
            // alarms.
            newIds += p.id.toString()
            if (!p.isFinished()) {
                // The alarm time is 09:00 on the day 30 days before the expiry day.
                val fireAt = at9am(Dates.addDays(p.expiry, -Rules.EXPIRY_WINDOW_DAYS))
                setAlarm(context, fireAt, expiryIntent(context, p))
            }
        }
        prefs.edit().putStringSet(KEY_IDS, newIds).apply()
        // The daily check is re-armed here as well, so rescheduling never leaves it unset.
        armDaily(context)
    }
}
