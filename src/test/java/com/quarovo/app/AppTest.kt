package com.quarovo.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quarovo.app.data.Dates
import com.quarovo.app.data.Db
import com.quarovo.app.data.QuaroVo
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The screens' jobs, started from MainActivity as a user starts them. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Db(app)
    private val today = Dates.todayStart()

    private fun pack(course: String, total: Int, used: Int, days: Int) = db.insert(
        QuaroVo(provider = "Music School", course = course, total = total, used = used, expiry = Dates.addDays(today, days))
    )

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = scenario.close()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun back() {
        rule.waitForIdle() // the screen last opened is composed, as when a user presses back
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opensOnHomeWithPacksInAttentionOrder() {
        pack("Violin", 10, 10, 100)
        pack("Piano", 10, 2, 200)
        pack("Chess", 10, 4, -3)
        start()
        assertTrue(top("Chess") < top("Piano") && top("Piano") < top("Violin"))
        shows("6 of 10 lessons left")
        shows("Expired 3 days ago")
        shows("Expired")
        shows("Finished")
        // rescheduleAll armed the daily check and Piano's expiry alarm; the others have none due.
        assertEquals(2, shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size)
        scenario.onActivity {
            assertEquals(POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshots").mkdirs()
            File("target/screenshots/home.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }

    @Test
    fun backReturnsToTheScreenThatOpenedIt() {
        pack("Piano", 10, 0, 60)
        start()
        click("Piano")
        click("Edit")
        shows("Edit pack")
        back()
        shows("Check in")
        back()
        click("Settings")
        back()
        shows("Add pack")
        back()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun checkInUndoAndDeleteFromDetail() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val id = pack("Piano", 5, 0, 60)
        start()
        click("Piano")
        shows("No check-ins yet")
        click("Check in")
        click("Check in")
        shows("3 left · 2 used · 5 total")
        val day = Dates.format(System.currentTimeMillis())
        rule.onAllNodesWithText(day).assertCountEquals(2)
        val low = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id.toInt() + 3000)
        assertEquals("Only 3 lessons left", low.extras.getString(Notification.EXTRA_TITLE))
        click("Undo")
        shows("4 left · 1 used · 5 total")
        rule.onAllNodesWithText(day).assertCountEquals(1)
        click("Delete")
        shows("No lesson packs yet. Add one to start tracking.")
        assertEquals(0, db.history(id).size)
    }

    @Test
    fun addAPackWithADatePickedInTheDialog() {
        start()
        click("Add pack")
        rule.onNodeWithText("Course").performTextInput("Swimming")
        rule.onNodeWithText("Total lessons").performTextInput("8")
        click("Pick expiry date")
        val c = Calendar.getInstance().apply { timeInMillis = Dates.addDays(today, 45) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shows("Expires ${Dates.format(c.timeInMillis)}")
        click("Save")
        shows("Swimming")
        shows("8 of 8 lessons left")
        shows("Expires in 45 days")
    }

    @Test
    fun editingTheTotalKeepsTheUsedCount() {
        val id = pack("Piano", 10, 4, 60)
        start()
        click("Piano")
        click("Edit")
        rule.onNodeWithText("Total lessons").performTextReplacement("12")
        click("Save")
        shows("8 left · 4 used · 12 total")
        assertEquals(4, db.get(id)!!.used)
    }

    @Test
    fun saveWithoutANameOrWithZeroLessonsSavesNothing() {
        start()
        click("Add pack")
        rule.onNodeWithText("Total lessons").performTextInput("0")
        click("Save")
        shows("Enter a course or a provider")
        shows("Enter a whole number of lessons, 1 or more")
        shows("Pick an expiry date")
        rule.onNodeWithText("Provider").performTextInput("Music School")
        click("Save")
        rule.onNodeWithText("Enter a course or a provider").assertDoesNotExist()
        shows("Enter a whole number of lessons, 1 or more")
        assertEquals(0, db.all().size)
    }

    @Test
    fun settingsShowsTheNotificationStateAndTheRules() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        start()
        click("Settings")
        shows("Notifications are off")
        rule.onNodeWithText("3 or fewer lessons left", substring = true).assertExists()
        rule.onNodeWithText("At 09:00 30 days before", substring = true).assertExists()
        click("Allow notifications")
        // A request of its own, not the one onCreate made with request code 1.
        scenario.onActivity { assertNotEquals(1, shadowOf(it).lastRequestedPermission.requestCode) }
    }
}
