package com.quarovo.app

import androidx.test.core.app.ApplicationProvider
import com.quarovo.app.data.Dates
import com.quarovo.app.data.Db
import com.quarovo.app.data.QuaroVo
import com.quarovo.app.data.Rules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that Home's order and labels and Detail's buttons rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val today = Dates.todayStart()

    private fun pack(total: Int, used: Int, days: Int, course: String = "Piano", provider: String = "") =
        QuaroVo(provider = provider, course = course, child = "Ada", total = total, used = used, expiry = Dates.addDays(today, days))

    @Test
    fun statusRulesThatHomeShows() {
        assertEquals(0, pack(10, 2, -1).attentionRank())
        assertEquals(1, pack(10, 2, Rules.EXPIRY_WINDOW_DAYS).attentionRank())
        assertEquals(2, pack(10, 10 - Rules.LOW_LESSONS, Rules.EXPIRY_WINDOW_DAYS + 1).attentionRank())
        assertEquals(3, pack(10, 9 - Rules.LOW_LESSONS, Rules.EXPIRY_WINDOW_DAYS + 1).attentionRank())
        assertEquals(4, pack(10, 10, -1).attentionRank())
        assertTrue(pack(10, 10 - Rules.LOW_LESSONS, 100).isLow())
        assertFalse(pack(10, 10, 100).isLow())
        assertEquals(
            listOf("Expired 3 days ago", "Expired yesterday", "Expires today", "Expires tomorrow", "Expires in 5 days"),
            listOf(-3, -1, 0, 1, 5).map { Dates.expiryText(Dates.addDays(today, it)) }
        )
        assertEquals("Music School · Ada", pack(1, 0, 1, provider = "Music School").subtitle())
        assertEquals("Ada", pack(1, 0, 1, course = "", provider = "Music School").subtitle())
    }

    @Test
    fun checkInWithNoneLeftAndUndoWithNoHistoryChangeNothing() {
        val db = Db(ApplicationProvider.getApplicationContext())
        val id = db.insert(pack(2, 2, 60))
        val stored = db.get(id)
        assertEquals(stored, db.checkIn(id))
        assertEquals(0, db.history(id).size)
        assertEquals(stored, db.undoLastCheckIn(id))
        assertEquals(stored, db.get(id))
        assertNull(db.checkIn(id + 1))
    }
}
