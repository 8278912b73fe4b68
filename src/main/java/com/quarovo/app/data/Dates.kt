/*
 * Converts dates to millis at local midnight and counts whole days from today's midnight, which
 * QuaroVo and Db use for expiry status, sorting and labels. Each function uses a new Calendar in
 * the device's default time zone.
 */
package com.quarovo.app.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Date arithmetic on local-midnight Long millis. */
object Dates {
    fun todayStart(): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * month0 is zero-based like Calendar months: January is 0, December is 11.
     */
    fun dateStart(year: Int, month0: Int, day: Int): Long {
        val c = Calendar.getInstance()
        c.set(year, month0, day, 0, 0, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun addDays(startMillis: Long, days: Int): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = startMillis
        c.add(Calendar.DAY_OF_YEAR, days)
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** Whole days from today until [dateStart]; negative = past. */
    fun daysLeft(dateStart: Long): Long {
        val diff = dateStart - todayStart()
        // Rounds instead of truncating because a day across a daylight-saving shift lasts 23 or 25
        // hours: 23 hours gives 0.958, which rounds to 1.
        return Math.round(diff / 86_400_000.0)
    }

    fun format(millis: Long): String =
        SimpleDateFormat("MMM d, yyyy", Locale.US).format(millis)

    fun expiryText(expiryStart: Long): String {
        val d = daysLeft(expiryStart)
        return when {
            d < -1 -> "Expired ${-d} days ago"
            d == -1L -> "Expired yesterday"
            d == 0L -> "Expires today"
            d == 1L -> "Expires tomorrow"
            else -> "Expires in $d days"
        }
    }
}
