/*
 * The index of recordings: one JSON object per recording (id, path, channel, startedAt,
 * scheduleId, title, and endedAt where known), kept as a JSON array in the app's private storage.
 * Every change reads, edits and rewrites the file under one lock.
 */
package com.norsarex.dvr

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object RecordingStore {
    private const val FILE = "recordings.json"
    private const val DEFAULT_NAME = "Recording"
    private const val MAX_BASE = 200
    private val lock = Any()

    /**
     * A name safe to write on the share: refused and control characters become '_', surrounding
     * spaces and dots are dropped, blank becomes a default, and it ends in ".ts".
     */
    fun safeName(fileName: String): String {
        val cleaned = fileName.map { if (it.isISOControl() || it in NetFolderRules.BAD_NAME_CHARS) '_' else it }
            .joinToString("")
        val ts = cleaned.endsWith(".ts", ignoreCase = true)
        val base = (if (ts) cleaned.dropLast(3) else cleaned).trim(' ', '.').take(MAX_BASE).trimEnd(' ', '.')
            .ifEmpty { DEFAULT_NAME }
        return base + (if (ts) cleaned.takeLast(3) else ".ts")
    }

    /** Entries whose path is on the network share. */
    fun netEntries(ctx: Context): List<JSONObject> =
        synchronized(lock) { read(ctx) }.filter { NetRecordings.isNetPath(it.optString("path")) }

    fun beginNet(
        ctx: Context, id: String, path: String, channel: String, startedAt: Long,
        scheduleId: String?, title: String?,
    ) = edit(ctx) { list ->
        list.removeAll { it.optString("id") == id }
        list.add(
            JSONObject().put("id", id).put("path", path).put("channel", channel)
                .put("startedAt", startedAt).putOpt("scheduleId", scheduleId).putOpt("title", title)
        )
    }

    /** Drops network entries under [root] whose file name is not in [namesLower], unless [keep]. */
    fun pruneNet(ctx: Context, root: String, namesLower: Set<String>, keep: (JSONObject) -> Boolean) = edit(ctx) { list ->
        list.removeAll { e ->
            val path = e.optString("path")
            NetRecordings.isNetPath(path) && path.regionMatches(0, root, 0, root.length, true) &&
                path.substring(root.length).lowercase() !in namesLower && !keep(e)
        }
    }

    fun forget(ctx: Context, id: String) = edit(ctx) { list -> list.removeAll { it.optString("id") == id } }

    /** Points entries at [oldPath] (ignoring case) to [newPath]. */
    fun renamedPath(ctx: Context, oldPath: String, newPath: String) = edit(ctx) { list ->
        list.filter { it.optString("path").equals(oldPath, true) }.forEach { it.put("path", newPath) }
    }

    fun setPath(ctx: Context, id: String, path: String) = edit(ctx) { list ->
        list.filter { it.optString("id") == id }.forEach { it.put("path", path) }
    }

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, FILE)

    private fun read(ctx: Context): MutableList<JSONObject> {
        val arr = runCatching { JSONArray(file(ctx).readText()) }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNullTo(ArrayList()) { arr.optJSONObject(it) }
    }

    private fun edit(ctx: Context, change: (MutableList<JSONObject>) -> Unit) = synchronized(lock) {
        val list = read(ctx)
        change(list)
        val f = file(ctx)
        val tmp = File(f.parentFile, "$FILE.tmp")
        tmp.writeText(JSONArray(list).toString())
        if (!tmp.renameTo(f)) throw java.io.IOException("recording index")
    }
}
