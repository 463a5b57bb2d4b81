/*
 * Caches a programme guide per data line in SQLite and answers time-window queries from it. A load
 * streams parser callbacks into batched inserts into a staging table and trims that table toward a
 * row cap by distance from the current time. It then replaces the line's live rows and its meta
 * record in one transaction. Reads (rows, has, meta) only touch the live table and meta, so they
 * see the previous complete guide or the new one, never staged rows. maxRowsFor computes the cap a
 * caller passes to load, and drop clears one line or all lines.
 */
package com.norsarex.epg

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.StatFs
import java.io.File
import java.io.IOException

/**
 * On-disk EPG: programmes of every data line in shared SQLite tables keyed by
 * line, filled by streaming the parser straight into rows. Reads are indexed
 * lookups and capped page queries; loads are bounded by a row cap that
 * [maxRowsFor] derives from the device and the free storage.
 */
class GuideStore(context: Context, file: File) :
    SQLiteOpenHelper(context, file.absolutePath, null, VERSION) {

    /**
     * Write-ahead logging lets readers query prog while a load is writing; if enabling it fails,
     * the error is swallowed and the database opens in its default journal mode.
     */
    override fun onConfigure(db: SQLiteDatabase) = quietly { db.enableWriteAheadLogging() }

    override fun onCreate(db: SQLiteDatabase) {
        // `prog_new` is the staging table a fresh fetch loads rows into; on a
        // successful load it's swapped into `prog`, so a torn connection never
        // leaves `prog` half-filled (see load()'s promotion step).
        for (t in listOf("prog", "prog_new")) {
            // WITHOUT ROWID stores rows clustered by (line, ch, start), so per-channel lookups
            // ordered by start are range scans of the primary key, and a second row with the same
            // key conflicts instead of duplicating.
            db.execSQL("CREATE TABLE IF NOT EXISTS $t (line TEXT NOT NULL, ch TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL, descr TEXT NOT NULL, PRIMARY KEY(line, ch, start)) WITHOUT ROWID")
        }
        // from and to are SQL keywords, so these columns must stay double-quoted in every
        // statement that names them.
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (line TEXT PRIMARY KEY, fetchedAt INTEGER, \"from\" INTEGER, \"to\" INTEGER, channels INTEGER, programmes INTEGER, truncated INTEGER)")
    }

    /**
     * All cached guides and meta are discarded, so meta() returns null for every line until its
     * next successful load.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop and rebuild on schema changes.
        db.execSQL("DROP TABLE IF EXISTS prog"); db.execSQL("DROP TABLE IF EXISTS prog_new"); db.execSQL("DROP TABLE IF EXISTS meta"); onCreate(db)
    }

    /**
     * Stream programmes from [fill] (the XMLTV parser) into [line]'s staging
     * table `prog_new`, in fixed-size batches, then swap it into the live
     * table. `prog_new` is wiped at entry and again on the empty and failure
     * paths, so a dead connection, an empty download, or a crash mid-stream
     * never leaves a half-filled guide visible to readers — the swap into
     * `prog` is a single transaction with the meta update (last-good wins).
     * Only one batch is held in memory. Throws [Empty] when no programme was
     * delivered and rethrows whatever [fill] throws.
     */
    fun load(line: String, nowSec: Long, from: Long, to: Long, maxRows: Int, fill: ((String, Long, Long, String, String) -> Unit) -> Boolean): Loaded {
        val db = writableDatabase
        // Clear any stale staging rows from a previous torn load before we start.
        db.delete("prog_new", "line = ?", arrayOf(line))
        // One compiled statement is reused for every batch; the outer finally closes it on both
        // the success and failure paths. OR REPLACE means a repeated (line, ch, start) overwrites
        // the earlier row.
        val ins = db.compileStatement("INSERT OR REPLACE INTO prog_new (line, ch, start, stop, title, descr) VALUES (?, ?, ?, ?, ?, ?)")
        val buf = ArrayList<Row>(BATCH)
        val bufCh = ArrayList<String>(BATCH) // channel per row, parallel to buf
        // Counts every delivered programme, duplicates included, so it can exceed the stored row
        // count; it only decides the Empty case.
        var total = 0
        var truncated = false
        // Bound the staging table as it grows instead of loading everything and
        // trimming once. The headroom (trimAt ≥ maxRows + BATCH) keeps the
        // count+trim pass from running on every batch.
        val cap = maxRows.coerceAtLeast(1)
        // With cap 300000 this gives 300000 × 150 / 100 = 450000. With cap 1 it gives 1, raised to
        // 1 + 2000 = 2001, so a trim never fires before at least one full batch past the cap.
        val trimAt = (cap.toLong() * WRITE_SLACK_PERCENT / 100).coerceAtLeast(cap.toLong() + BATCH)
        var sinceTrim = 0L
        // Counts distinct channel ids delivered, including channels whose rows are later trimmed
        // away.
        val seenCh = HashSet<String>()

        /** Insert the buffered rows in one transaction, then trim the staging table once it has grown past [trimAt]. */
        fun flush() {
            if (buf.isEmpty()) return
            db.beginTransaction()
            try { buf.forEachIndexed { i, r -> ins.clearBindings(); ins.bindString(1, line); ins.bindString(2, bufCh[i]); ins.bindLong(3, r.start); ins.bindLong(4, r.stop); ins.bindString(5, r.title); ins.bindString(6, r.desc); ins.executeInsert() }; db.setTransactionSuccessful() }
            finally { db.endTransaction() }
            sinceTrim += buf.size; buf.clear(); bufCh.clear()
            // After a trim, sinceTrim is reset to the surviving count. With cap 300000 the next
            // check therefore waits for about 150000 more inserts, until staging nears 450000
            // again.
            if (sinceTrim >= trimAt && count(db, "prog_new", line) > cap) { trim(db, line, nowSec, cap); truncated = true; sinceTrim = count(db, "prog_new", line).toLong() }
        }

        // The catch also covers exceptions thrown by flush inside the callback, so a failed batch
        // insert wipes staging too.
        try {
            // A true result marks the stored guide as truncated.
            val reachedTail = fill { ch, s, e, t, d ->
                buf += Row(s, e, t, d); bufCh += ch; total++; seenCh += ch
                if (buf.size >= BATCH) flush()
            }
            // This writes the final partial batch, which may hold fewer than BATCH rows.
            flush(); if (reachedTail) truncated = true
        } catch (e: Throwable) { buf.clear(); bufCh.clear(); quietly { db.delete("prog_new", "line = ?", arrayOf(line)) }; throw e }
        finally { quietly { ins.close() } }
        // Empty → throw BEFORE touching the live table, which keeps whatever
        // guide and meta it already had; the staged prog_new is wiped.
        if (total == 0) {
            // Returning through Empty leaves prog and meta exactly as they were.
            db.delete("prog_new", "line = ?", arrayOf(line))
            throw Empty()
        }
        // Final safety-net trim (usually a no-op once incremental trimming ran).
        if (count(db, "prog_new", line) > cap) { trim(db, line, nowSec, cap); truncated = true }
        // Counted after the safety-net trim, so meta records what is actually promoted rather than
        // what was delivered.
        val rows = count(db, "prog_new", line)
        // Single transaction: drop the old guide, promote the staged rows into
        // it, clear staging, and update meta together. If anything throws the
        // transaction rolls back entirely — `prog` keeps its last good data,
        // `prog_new` keeps its staged rows, and `meta` is untouched. On
        // success staging is already empty for the next load.
        db.beginTransaction()
        try {
            db.delete("prog", "line = ?", arrayOf(line))
            db.execSQL("INSERT INTO prog (line, ch, start, stop, title, descr) SELECT line, ch, start, stop, title, descr FROM prog_new WHERE line = ?", arrayOf(line))
            db.delete("prog_new", "line = ?", arrayOf(line))
            // meta is keyed by line, so CONFLICT_REPLACE overwrites that line's previous record
            // instead of adding one.
            db.insertWithOnConflict("meta", null, ContentValues().apply {
                put("line", line); put("fetchedAt", nowSec)
                put("\"from\"", from); put("\"to\"", to)
                put("channels", seenCh.size); put("programmes", rows); put("truncated", if (truncated) 1 else 0)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return Loaded(seenCh.size, rows, truncated)
    }

    /** Best-effort call that swallows errors — keeps close()/delete()/execSQL not-throwing in cleanup paths. */
    private inline fun quietly(block: () -> Unit) { runCatching(block) }

    /** Keep the [maxRows] staged rows of [line] nearest to [nowSec]; rows farther away are deleted. */
    private fun trim(db: SQLiteDatabase, line: String, nowSec: Long, maxRows: Int) {
        // Distance is zero for a programme airing at nowSec, otherwise the gap to its start or
        // from its end. With now 1000, a programme starting at 1600 and one ending at 400 both
        // score 600.
        val dist = "CASE WHEN start > $nowSec THEN start - $nowSec WHEN stop <= $nowSec THEN $nowSec - stop ELSE 0 END"
        var cutoff: Long? = null
        // OFFSET maxRows − 1 reads the distance of the maxRows-th nearest row. With fewer rows
        // than that, cutoff stays null and nothing is deleted.
        db.rawQuery("SELECT $dist AS d FROM prog_new WHERE line = ? ORDER BY d ASC LIMIT 1 OFFSET ?", arrayOf(line, (maxRows - 1).coerceAtLeast(0).toString())).use { if (it.moveToFirst()) cutoff = it.getLong(0) }
        // Only rows strictly farther than the cutoff are deleted, so rows tied at the cutoff
        // distance all survive and the count can end slightly above maxRows.
        cutoff?.let { db.execSQL("DELETE FROM prog_new WHERE line = ? AND $dist > ?", arrayOf(line, it)) }
    }

    /**
     * The table name is interpolated into the SQL; within this class it is only ever the literal
     * prog or prog_new.
     */
    private fun count(db: SQLiteDatabase, table: String, line: String): Int =
        db.rawQuery("SELECT COUNT(*) FROM $table WHERE line = ?", arrayOf(line)).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Programmes overlapping [fromSec, toSec] for each channel, capped at
     * [perChannel] per channel — one indexed query per channel; the
     * (line, ch, start) PK does the sorting. Returns an entry for EVERY requested id
     * (empty list when no programme falls in the window).
     */
    fun rows(line: String, ids: List<String>, fromSec: Long, toSec: Long, perChannel: Int): Map<String, List<Row>> {
        // Overlap is half-open: a programme ending exactly at fromSec or starting exactly at toSec
        // is excluded. Each channel costs one query, with LIMIT capping its list.
        val r = readableDatabase
        return ids.associateWith { id ->
            r.rawQuery("SELECT start, stop, title, descr FROM prog WHERE line = ? AND ch = ? AND stop > ? AND start < ? ORDER BY start LIMIT ?", arrayOf(line, id, fromSec.toString(), toSec.toString(), perChannel.toString()))
                .use { c -> val out = ArrayList<Row>(); while (c.moveToNext()) out += Row(c.getLong(0), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: ""); out }
        }
    }

    /** Which of [ids] have a programme airing at [atSec]. */
    fun has(line: String, ids: List<String>, atSec: Long): List<String> {
        // Airing means start ≤ atSec < stop. A programme from 100 to 200 counts at 100 but not at
        // 200.
        val r = readableDatabase; val s = atSec.toString()
        return ids.filter { id -> r.rawQuery("SELECT 1 FROM prog WHERE line = ? AND ch = ? AND stop > ? AND start <= ? LIMIT 1", arrayOf(line, id, s, s)).use { it.moveToFirst() } }
    }

    /** Bookkeeping from the last stored fetch, or null if this line was never fetched. */
    fun meta(line: String): Meta? =
        readableDatabase.rawQuery("SELECT fetchedAt, \"from\", \"to\", channels, programmes, truncated FROM meta WHERE line = ?", arrayOf(line)).use {
            // truncated is stored as 0 or 1 and read back as a Boolean.
            if (!it.moveToFirst()) null else Meta(it.getLong(0), it.getLong(1), it.getLong(2), it.getInt(3), it.getInt(4), it.getInt(5) != 0)
        }

    /** Remove a line's cache (or everything when [line] is null), then reclaim space. */
    fun drop(line: String?) {
        val db = writableDatabase
        if (line == null) { db.delete("prog", null, null); db.delete("prog_new", null, null); db.delete("meta", null, null) }
        else for (t in listOf("prog", "prog_new", "meta")) db.delete(t, "line = ?", arrayOf(line))
        // VACUUM rebuilds the file so the deleted pages are returned to the filesystem; a failure
        // leaves the deletions in place and just keeps the file size.
        quietly { db.execSQL("VACUUM") }
    }

    /**
     * As an IOException, an empty download is caught by any handler for I/O failures.
     */
    class Empty : IOException("no programmes")
    class Loaded(val channels: Int, val programmes: Int, val truncated: Boolean)
    class Meta(val fetchedAt: Long, val from: Long, val to: Long, val channels: Int, val programmes: Int, val truncated: Boolean)
    /**
     * Rows carry no channel; load keeps it in the parallel bufCh list and rows() uses it as the
     * map key.
     */
    class Row(val start: Long, val stop: Long, val title: String, val desc: String)

    companion object {
        /**
         * Raising this makes onUpgrade drop every table.
         */
        const val VERSION = 1
        const val FILE = "smc-guide.db"
        const val BATCH = 2000 // programmes per transaction while streaming
        // Staging-table row bound, tiered by device and the free space on the
        // volume the cache lives on. It guards peak disk use during a load
        // (the live table plus one in-flight window).
        const val MAX_ROWS = 300_000 // roomy devices
        const val MAX_ROWS_LOW = 150_000 // constrained devices
        /**
         * Staging is checked for trimming once it has grown to 150% of the cap.
         */
        const val WRITE_SLACK_PERCENT = 150L

        /** Row bound for a load: low-RAM tier, halved again when the cache
         *  volume has less than 1 GiB available. */
        fun maxRowsFor(dir: File, lowMemory: Boolean): Int {
            var rows = if (lowMemory) MAX_ROWS_LOW else MAX_ROWS
            // 1L shl 30 is 1 GiB. A low-memory device on a nearly full volume gets 150000 / 2 =
            // 75000; if StatFs throws, the tier value is kept.
            runCatching { if (StatFs(dir.absolutePath).availableBytes < 1L shl 30) rows /= 2 }
            return rows
        }
    }
}
