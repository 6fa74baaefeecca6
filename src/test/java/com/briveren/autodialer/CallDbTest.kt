package com.briveren.autodialer

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallDbTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun v1DatabaseGainsFeedbackColumns() {
        val file = app.getDatabasePath("calls.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE calls(id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL, " +
                "status TEXT NOT NULL, ts INTEGER NOT NULL, dur INTEGER NOT NULL DEFAULT 0)")
            it.execSQL("INSERT INTO calls(number, status, ts, dur) VALUES('555', 'Connected', 1000, 7)")
            it.version = 1
        }
        val db = CallDb(app)
        val old = db.query(0, 2000).single()
        assertEquals(CallDb.Rec(old.id, "555", "Connected", 1000, 7, "", "", 0), old)
        db.setDisposition(old.id, "Busy", "later", 5000)
        assertEquals(CallDb.Rec(old.id, "555", "Connected", 1000, 7, "Busy", "later", 5000), db.query(0, 2000).single())
    }

    @Test
    fun countsSplitAnsweredRingingAndNotConnected() {
        val db = CallDb(app)
        assertEquals(CallDb.Counts(0, 0, 0), db.counts(0, 100))
        listOf("Connected", "Follow-up", "Ringing", "Not Connected", "Not Connected")
            .forEachIndexed { i, s -> db.insert("5$i", s, 10L + i, 0) }
        val c = db.counts(0, 100)
        assertEquals(CallDb.Counts(5, 2, 1), c)
        assertEquals(2, c.notConnected)
    }

    @Test
    fun queryIsHalfOpenFilteredAndNewestFirst() {
        val db = CallDb(app)
        db.insert("1", "Connected", 100, 0)
        db.insert("2", "Ringing", 150, 0)
        db.insert("3", "Connected", 180, 0)
        db.insert("4", "Connected", 200, 0)
        assertEquals(listOf("3", "2", "1"), db.query(100, 200).map { it.number })
        assertEquals(listOf("3", "1"), db.query(100, 200, "Connected").map { it.number })
    }

    @Test
    fun applyServerMatchesTheSecondAndKeepsLocalDuration() {
        val db = CallDb(app)
        db.insert("555", "Connected", 12_345, 0)
        assertEquals("555", db.find("555", 12_999)?.number)
        assertNull(db.find("555", 13_000))
        assertFalse(db.applyServer("556", 12_345, "Busy", "", 0, 30))
        assertTrue(db.applyServer("555", 12_000, "Busy", "n", 9, -1))
        assertEquals(0, db.find("555", 12_000)!!.durSec)
        assertTrue(db.applyServer("555", 12_000, "", "", 0, 30))
        val r = db.find("555", 12_000)!!
        assertEquals(listOf("", "", 0L, 30), listOf(r.disp, r.note, r.cbAt, r.durSec))
        assertFalse(db.applyServer("555", 12_000, "", "", 0, 45))
    }
}
