package com.quarovo.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quarovo.app.data.Dates
import com.quarovo.app.data.Db
import com.quarovo.app.data.QuaroVo
import com.quarovo.app.notify.DailyCheckReceiver
import com.quarovo.app.notify.ExpiryReceiver
import com.quarovo.app.notify.ReminderScheduler
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reminders, from the alarms that rescheduleAll sets to the notifications they post. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Db(app)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val today = Dates.todayStart()

    @Before
    fun grant() = shadowOf(app).grantPermissions(POST_NOTIFICATIONS)

    private fun pack(course: String, total: Int, used: Int, days: Int) =
        db.insert(QuaroVo(provider = "", course = course, total = total, used = used, expiry = Dates.addDays(today, days)))

    private fun alarmsOf(receiver: Class<*>) =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component!!.className == receiver.name }

    private fun nineAm(days: Int) = Calendar.getInstance().apply {
        timeInMillis = Dates.addDays(today, days); set(Calendar.HOUR_OF_DAY, 9)
    }.timeInMillis

    private fun text(id: Int, key: String) = notifications.getNotification(id).extras.getCharSequence(key).toString()

    @Test
    fun dailyAlarmPostsOneSummaryAndArmsTheNextCheck() {
        pack("Chess", 10, 5, -2)
        pack("Judo", 10, 8, 5)
        pack("Piano", 10, 9, 100)
        pack("Violin", 10, 9, 101)
        pack("Drums", 10, 9, 102)
        pack("Art", 10, 0, 200)
        pack("Done", 10, 10, -1)
        ReminderScheduler.rescheduleAll(app)
        alarms.fireAlarm(alarmsOf(DailyCheckReceiver::class.java).single())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("5 lesson pack(s) need attention", text(2000, Notification.EXTRA_TITLE))
        assertEquals(
            "Chess: expired ${Dates.format(Dates.addDays(today, -2))}, 5 lesson(s) unused\n" +
                "Judo: only 2 left and expires ${Dates.format(Dates.addDays(today, 5))}\n" +
                "Piano: only 1 of 10 lessons left\n…and 2 more pack(s) need attention.",
            text(2000, Notification.EXTRA_TEXT)
        )
        val next = listOf(nineAm(0), nineAm(1)).first { it > System.currentTimeMillis() }
        assertEquals(listOf(next), alarmsOf(DailyCheckReceiver::class.java).map { it.triggerAtTime })

        // A tap on the notification opens the app.
        notifications.getNotification(2000).contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun expiryAlarmAtNineThirtyDaysBeforePostsItsReminderUnlessUsedUpOrDeleted() {
        val id = pack("Piano", 10, 4, 40)
        pack("Done", 10, 10, 40)
        ReminderScheduler.rescheduleAll(app)
        val alarm = alarmsOf(ExpiryReceiver::class.java).single() // the finished pack has none
        assertEquals(nineAm(10), alarm.triggerAtTime)

        // Ten days on, when the alarm fires, the pack expires in 30 days.
        db.update(db.get(id)!!.copy(expiry = Dates.addDays(today, 30)))
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val reminder = id.toInt() * 10 + 1000
        assertEquals("Pack expires in 30 days", text(reminder, Notification.EXTRA_TITLE))

        app.getSystemService(NotificationManager::class.java).cancelAll()
        db.update(db.get(id)!!.copy(used = 10))
        alarm.operation!!.send()
        db.delete(id)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
