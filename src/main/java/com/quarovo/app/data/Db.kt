/*
 * Keeps lesson packs and their check-in log in one SQLite database and maps rows to QuaroVo and
 * UsageEntry. Every pack read goes through all(), so get, checkIn, undoLastCheckIn and alertPacks
 * each load the whole packs table. checkIn raises packs.used and then adds a usage_log row, and
 * undoLastCheckIn deletes the newest row and then lowers used, so the used count and the log move
 * together. The schema is version 1 and onUpgrade does nothing.
 */
package com.quarovo.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local SQLite storage for lesson packs and their check-in log. */
class Db(context: Context) : SQLiteOpenHelper(context, "lesson_pack.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE packs(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "provider TEXT NOT NULL DEFAULT ''," +
            "course TEXT NOT NULL," +
            "child TEXT NOT NULL DEFAULT ''," +
            "total INTEGER NOT NULL," +
            "used INTEGER NOT NULL DEFAULT 0," +
            "expiry INTEGER NOT NULL," +
            "created_at INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE usage_log(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "pack_id INTEGER NOT NULL," +
            "at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun all(): List<QuaroVo> {
        val out = mutableListOf<QuaroVo>()
        // The getLong, getString and getInt indices below follow this column order, so the two
        // must change together.
        val c = readableDatabase.query(
            "packs",
            arrayOf("id", "provider", "course", "child", "total", "used", "expiry", "created_at"),
            null, null, null, null, null
        )
        c.use {
            while (it.moveToNext()) {
                out += QuaroVo(
                    id = it.getLong(0),
                    provider = it.getString(1) ?: "",
                    course = it.getString(2) ?: "",
                    child = it.getString(3) ?: "",
                    total = it.getInt(4),
                    used = it.getInt(5),
                    expiry = it.getLong(6),
                    createdAt = it.getLong(7)
                )
            }
        }
        // Needs-attention first, then soonest expiring, then id.
        return out.sortedWith(compareBy({ it.attentionRank() }, { it.expiry }, { it.id }))
    }

    /**
     * Loads and sorts every pack before picking one, so each call scans the whole table; returns
     * null when no row has that id.
     */
    fun get(id: Long): QuaroVo? = all().firstOrNull { it.id == id }

    fun insert(p: QuaroVo): Long {
        val v = ContentValues().apply {
            put("provider", p.provider); put("course", p.course)
            put("child", p.child); put("total", p.total)
            put("used", p.used); put("expiry", p.expiry)
            // A createdAt of 0 means unset and is replaced with the insert time; update never
            // writes created_at, so it stays fixed after insert.
            put("created_at", if (p.createdAt == 0L) System.currentTimeMillis() else p.createdAt)
        }
        // Returns the new row id, or -1 if the insert fails.
        return writableDatabase.insert("packs", null, v)
    }

    fun update(p: QuaroVo) {
        val v = ContentValues().apply {
            put("provider", p.provider); put("course", p.course)
            put("child", p.child); put("total", p.total)
            put("used", p.used); put("expiry", p.expiry)
        }
        writableDatabase.update("packs", v, "id=?", arrayOf(p.id.toString()))
    }

    /** Deleting a pack deletes its history too. */
    fun delete(id: Long) {
        // usage_log has no foreign key to packs, so its rows are removed here by pack_id.
        writableDatabase.delete("usage_log", "pack_id=?", arrayOf(id.toString()))
        writableDatabase.delete("packs", "id=?", arrayOf(id.toString()))
    }

    /** Uses one lesson and logs it. Returns the updated pack (null if unknown, unchanged if none remain). */
    fun checkIn(packId: Long): QuaroVo? {
        val p = get(packId) ?: return null
        // A pack with no lessons left, e.g. total 10 and used 10, comes back unchanged and no log
        // row is written.
        if (p.remaining <= 0) return p
        val updated = p.copy(used = p.used + 1)
        update(updated)
        val v = ContentValues().apply {
            put("pack_id", packId); put("at", System.currentTimeMillis())
        }
        writableDatabase.insert("usage_log", null, v)
        return updated
    }

    /** Removes the most recent check-in and gives its lesson back. */
    fun undoLastCheckIn(packId: Long): QuaroVo? {
        val p = get(packId) ?: return null
        // history sorts by at and then id, both descending, so the first entry is the newest
        // check-in, with id breaking ties within the same millisecond; with no log rows the pack
        // is returned unchanged.
        val last = history(packId).firstOrNull() ?: return p
        writableDatabase.delete("usage_log", "id=?", arrayOf(last.id.toString()))
        // Floors used at 0 so an undo cannot push the count below zero.
        val updated = p.copy(used = (p.used - 1).coerceAtLeast(0))
        update(updated)
        return updated
    }

    fun history(packId: Long): List<UsageEntry> {
        val out = mutableListOf<UsageEntry>()
        val c = readableDatabase.query(
            "usage_log", arrayOf("id", "pack_id", "at"), "pack_id=?", arrayOf(packId.toString()),
            null, null, "at DESC, id DESC"
        )
        c.use {
            while (it.moveToNext()) {
                out += UsageEntry(
                    it.getLong(0),
                    it.getLong(1),
                    it.getLong(2)
                )
            }
        }
        return out
    }

    /** Unfinished packs that are low, already expired, or expiring within a week. */
    fun alertPacks(): List<QuaroVo> = all().filter { p ->
        !p.isFinished() && (p.isLow() || p.isExpired() || Dates.daysLeft(p.expiry) <= 7L)
    }
}
