/*
 * Keeps a local spool per upload id under a net-spool folder in app storage: numbered .ts chunk
 * files plus a JSON manifest. Chunks are named by zero-padded index and listed in numeric order.
 * Only those below the chunk still being written are offered for upload. The manifest records the
 * target name, the remote file and bytes already sent, the last chunk and the part number. It is
 * parsed leniently and rewritten through a temp file and rename, and create, update and deleteAll
 * share one lock so read-modify-write steps don't interleave.
 */
package com.norsarex.dvr

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale

object NetSpool {
    /**
     * 32 MiB, that is 33,554,432 bytes.
     */
    const val CHUNK_BYTES = 32L * 1024 * 1024

    private const val ROOT = "net-spool"
    private const val MANIFEST = "upload.json"
    /**
     * Accepts five to nine digits, so indexes past 99999 still parse; chunkName pads to five, so
     * index 123456 gives c123456.ts.
     */
    private val CHUNK = Regex("^c(\\d{5,9})\\.ts$")

    data class Manifest(
        val id: String,
        val name: String,
        val remoteName: String? = null,
        val remoteBytes: Long = 0L,
        val lastChunk: Int = -1,
        val finished: Boolean = false,
        val channel: String = "",
        val startedAt: Long = 0L,
        val root: String = "",
        val label: String = "",
        val gone: Boolean = false,
        val part: Int = 1,
    ) {
        // Until a remote file name is recorded, this falls back to the computed part name.
        val shownName: String
            get() = remoteName ?: wantedName(this)
    }

    fun root(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, ROOT)

    fun dir(ctx: Context, id: String): File = File(root(ctx), id)

    fun chunkName(index: Int): String = "c%05d.ts".format(Locale.US, index)

    fun chunkIndex(name: String): Int? =
        CHUNK.matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()

    fun chunks(dir: File): List<File> =
        dir.listFiles().orEmpty()
            .mapNotNull { f -> chunkIndex(f.name)?.let { it to f } }
            .sortedBy { it.first }
            .map { it.second }

    /**
     * With writingIndex 3, only c00000 to c00002 pass; null means nothing is being written and
     * every chunk is offered.
     */
    fun uploadable(chunks: List<File>, writingIndex: Int?): List<File> {
        if (writingIndex == null) return chunks
        // A name that fails to parse counts as Int.MAX_VALUE and so is never offered while a write
        // index is set.
        return chunks.filter { (chunkIndex(it.name) ?: Int.MAX_VALUE) < writingIndex }
    }

    fun next(current: File): File {
        // An unparseable current name makes the next chunk index 1.
        val n = (chunkIndex(current.name) ?: 0) + 1
        return File(current.parentFile, chunkName(n))
    }

    /**
     * Part 2 of show.ts becomes show (part 2).ts; parts 1 and below keep the plain name.
     */
    fun wantedName(m: Manifest): String =
        if (m.part <= 1) m.name
        else m.name.removeSuffix(".ts") + " (part ${m.part}).ts"

    // Once a remote file exists, the rest goes into a fresh remote file as the next part.
    fun continueInNewFile(m: Manifest): Manifest =
        if (m.remoteName == null) m else m.copy(remoteName = null, remoteBytes = 0L, part = m.part + 1)

    fun toJson(m: Manifest): String =
        JSONObject()
            .put("id", m.id)
            .put("name", m.name)
            .put("remoteName", m.remoteName ?: JSONObject.NULL)
            .put("remoteBytes", m.remoteBytes)
            .put("lastChunk", m.lastChunk)
            .put("finished", m.finished)
            .put("channel", m.channel)
            .put("startedAt", m.startedAt)
            .put("root", m.root)
            .put("label", m.label)
            .put("gone", m.gone)
            .put("part", m.part)
            .toString()

    fun fromJson(s: String?): Manifest? {
        if (s.isNullOrBlank()) return null
        return try {
            val o = JSONObject(s)
            val id = o.optString("id")
            val name = o.optString("name")
            // A missing id or a name rejected by NetPathGuard makes the whole manifest unreadable.
            if (id.isEmpty() || !NetPathGuard.isRecordingName(name)) null
            else Manifest(
                id = id,
                name = name,
                remoteName = if (o.isNull("remoteName")) null
                else o.optString("remoteName").takeIf { NetPathGuard.isRecordingName(it) },
                remoteBytes = o.optLong("remoteBytes", 0L).coerceAtLeast(0L),
                lastChunk = o.optInt("lastChunk", -1),
                finished = o.optBoolean("finished", false),
                channel = o.optString("channel"),
                startedAt = o.optLong("startedAt", 0L),
                root = o.optString("root"),
                label = o.optString("label"),
                gone = o.optBoolean("gone", false),
                part = o.optInt("part", 1).coerceAtLeast(1),
            )
        } catch (_: Throwable) {
            null
        }
    }

    private val manifestLock = Any()

    fun read(dir: File): Manifest? = try {
        File(dir, MANIFEST).takeIf { it.exists() }?.readText()?.let(::fromJson)
    } catch (_: Throwable) {
        null
    }

    fun create(dir: File, m: Manifest) = synchronized(manifestLock) {
        dir.mkdirs()
        writeFile(dir, m)
    }

    /**
     * Returns null when no readable manifest exists; change is not called then.
     */
    fun update(dir: File, change: (Manifest) -> Manifest): Manifest? = synchronized(manifestLock) {
        val old = read(dir) ?: return null
        val next = change(old)
        // An unchanged manifest is not rewritten, but it is still returned.
        if (next != old) writeFile(dir, next)
        next
    }

    private fun writeFile(dir: File, m: Manifest) {
        // The temp file sits in the same folder so the rename swaps in the new manifest in one
        // step; the finally block removes it if the rename failed.
        val tmp = File.createTempFile("$MANIFEST.", ".tmp", dir)
        try {
            tmp.writeText(toJson(m))
            if (!tmp.renameTo(File(dir, MANIFEST))) throw IOException("manifest")
        } finally {
            if (tmp.exists()) tmp.delete()
        }
    }

    /**
     * Counts only chunk files, not the manifest or temp files.
     */
    fun pendingBytes(dir: File): Long = chunks(dir).fold(0L) { acc, f -> acc + f.length() }

    fun deleteAll(dir: File): Unit = synchronized(manifestLock) {
        dir.listFiles()?.forEach { it.delete() }
        // Only direct entries are removed, so this fails if any of them could not be deleted.
        dir.delete()
    }
}
