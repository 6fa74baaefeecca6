package com.briveren.autodialer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * On-device SQLite store of call attempts, one row per dial.
 *
 *  - status: one of [STATUSES].
 *  - dur: talk time seconds (0 when nothing was recorded).
 *  - disp/note/cb_at: optional agent feedback, empty/0 until set.
 *
 * Schema history: v1 (number,status,ts,dur) → v2 added disp/note/cb_at.
 * onUpgrade only ALTERs, existing rows keep their default values.
 */
class CallDb(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "calls.db", null, 2) {

    companion object {
        const val NOT_CONNECTED = "Not Connected"
        const val RINGING = "Ringing"

        val STATUSES = listOf("Connected", "Follow-up", "Not Interested", "Over Obligation", RINGING, NOT_CONNECTED)

        /** The closed disposition list offered for a call. */
        val DISPS = listOf(
            "Ringing", "Busy", "Call Back", "Voicemail", "Follow-up",
            "Interested", "Not Interested", "Switched Off", "Auto Cut",
            "Cut After Ring", "Over Obligation", "Incoming Not Available",
            "Out Of Network", "Not Eligible", "Wrong Number",
        )

        /** Anything other than Not Connected or Ringing counts as answered. */
        fun isAnswered(status: String): Boolean =
            status != NOT_CONNECTED && status != RINGING
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE calls(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "number TEXT NOT NULL, status TEXT NOT NULL, ts INTEGER NOT NULL, " +
                "dur INTEGER NOT NULL DEFAULT 0, " +
                "disp TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '', " +
                "cb_at INTEGER NOT NULL DEFAULT 0)"
        )
        // Serves the ts range filters in query() and counts().
        db.execSQL("CREATE INDEX idx_calls_ts ON calls(ts)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Fresh installs get these columns from onCreate and never reach this. Only databases
        // older than v2 run it, once.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE calls ADD COLUMN disp TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE calls ADD COLUMN note TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE calls ADD COLUMN cb_at INTEGER NOT NULL DEFAULT 0")
        }
    }

    data class Rec(
        val id: Long,
        val number: String,
        val status: String,
        val ts: Long,
        val durSec: Int,
        val disp: String = "",
        val note: String = "",
        val cbAt: Long = 0L,
    )

    /**
     * Locks on this instance. applyServer can call find() while holding the same reentrant lock.
     */
    @Synchronized
    fun insert(number: String, status: String, ts: Long, durSec: Int) {
        writableDatabase.insert("calls", null, ContentValues().apply {
            put("number", number)
            put("status", status)
            put("ts", ts)
            put("dur", durSec)
        })
    }

    /** Newest first. `status` null = all rows. */
    @Synchronized
    fun query(fromTs: Long, toTs: Long, status: String? = null): List<Rec> {
        // Half-open range [fromTs, toTs), matching counts(). The status is bound as a parameter,
        // not concatenated.
        val where = "ts >= ? AND ts < ?" + if (status != null) " AND status = ?" else ""
        val args = if (status != null)
            arrayOf(fromTs.toString(), toTs.toString(), status)
        else
            arrayOf(fromTs.toString(), toTs.toString())
        readableDatabase.rawQuery(
            "SELECT id, number, status, ts, dur, disp, note, cb_at FROM calls WHERE $where ORDER BY ts DESC",
            args,
        ).use { c ->
            val out = ArrayList<Rec>()
            while (c.moveToNext()) out.add(
                Rec(c.getLong(0), c.getString(1), c.getString(2),
                    c.getLong(3), c.getInt(4),
                    c.getString(5) ?: "", c.getString(6) ?: "", c.getLong(7))
            )
            return out
        }
    }

    /**
     * First row for [number] whose timestamp falls inside the same whole
     * second as [ts], i.e. [ts - ts%1000, same+1000).
     */
    @Synchronized
    fun find(number: String, ts: Long): Rec? {
        // Floors to the whole second. For example, ts 12345 matches rows with ts from 12000 up to
        // but not including 13000.
        val sec = ts - (ts % 1000)
        // There is no ORDER BY, so if several calls to the same number share that second, any one
        // of them may be returned.
        readableDatabase.rawQuery(
            "SELECT id, number, status, ts, dur, disp, note, cb_at FROM calls " +
                "WHERE number = ? AND ts >= ? AND ts < ? LIMIT 1",
            arrayOf(number, sec.toString(), (sec + 1000).toString()),
        ).use { c ->
            return if (c.moveToFirst()) Rec(
                c.getLong(0), c.getString(1), c.getString(2),
                c.getLong(3), c.getInt(4),
                c.getString(5) ?: "", c.getString(6) ?: "", c.getLong(7)
            ) else null
        }
    }

    @Synchronized
    fun setDisposition(id: Long, disp: String, note: String, cbAt: Long) {
        writableDatabase.update(
            "calls",
            ContentValues().apply {
                put("disp", disp)
                put("note", note)
                put("cb_at", cbAt)
            },
            "id = ?", arrayOf(id.toString()),
        )
    }

    /**
     * Apply record fields from the server onto the local row matching
     * (number, ts-second). disp/note/cb_at are overwritten only when they
     * differ from what [find] returned; dur is taken only when positive and
     * the local row has none. Empty strings clear the local values.
     * Returns true if anything changed.
     */
    @Synchronized
    fun applyServer(
        number: String, ts: Long,
        disp: String, note: String, cbAt: Long, dur: Int,
    ): Boolean {
        // With no local row in that second, nothing is inserted and the result is false.
        val cur = find(number, ts) ?: return false
        val cv = ContentValues()
        var changed = false
        // The three feedback fields are written as a set when any one differs, so server values
        // replace all of them.
        if (cur.disp != disp || cur.note != note || cur.cbAt != cbAt) {
            cv.put("disp", disp); cv.put("note", note); cv.put("cb_at", cbAt)
            changed = true
        }
        // A local duration that is already positive is never overwritten by the server's value.
        if (dur > 0 && cur.durSec <= 0) { cv.put("dur", dur); changed = true }
        if (changed) writableDatabase.update("calls", cv, "id = ?", arrayOf(cur.id.toString()))
        return changed
    }

    /**
     * For example, total 10, answered 6 and ringing 1 give notConnected 3.
     */
    data class Counts(val total: Int, val answered: Int, val ringing: Int) {
        /** Not Connected = everything neither answered nor ringing. */
        val notConnected get() = total - answered - ringing
    }

    /**
     * Dashboard numbers for a time range from local data.
     * total = all attempts, answered = status other than Not Connected/Ringing.
     */
    @Synchronized
    fun counts(fromTs: Long, toTs: Long): Counts {
        readableDatabase.rawQuery(
            "SELECT COUNT(*), " +
                "SUM(CASE WHEN status NOT IN (?, ?) THEN 1 ELSE 0 END), " +
                "SUM(CASE WHEN status = ? THEN 1 ELSE 0 END) " +
                "FROM calls WHERE ts >= ? AND ts < ?",
            arrayOf(NOT_CONNECTED, RINGING, RINGING, fromTs.toString(), toTs.toString()),
        ).use { c ->
            return if (c.moveToFirst())
                // COUNT(*) always returns one row, so the else branch is not reached. On an empty
                // range COUNT is 0 and both SUMs are SQL NULL.
                Counts(c.getInt(0), c.getInt(1), c.getInt(2))
            else
                Counts(0, 0, 0)
        }
    }
}
