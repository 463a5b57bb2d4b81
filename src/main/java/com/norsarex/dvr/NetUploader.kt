/*
 * Moves recorded chunks from local spool folders into a network share, one background thread at a
 * time. Each chunk is written at the remote file's stored byte offset, the manifest records it,
 * and then the local copy is deleted. kick starts or wakes the thread, and run repeats pass, which
 * decides for each recording whether to clean up, wait, retry later or upload. Recorders report
 * the chunk they are writing through writingChunk and doneWriting, so that chunk and later ones
 * are left alone. Retry times and backoffs per recording live in shared maps, and the kicked and
 * thread fields change only under lock.
 */
package com.norsarex.dvr

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object NetUploader {
    private const val TAG = "SmcNetUpload"

    /**
     * Longest wait between passes while work remains; pass shortens it to the earliest
     * per-recording retry time.
     */
    private const val WAITING_MS = 30_000L

    /**
     * Backoff doubles from here and is capped at MAX_BACKOFF_MS: 15 s, 30 s, 60 s, 60 s.
     */
    private const val FIRST_BACKOFF_MS = 15_000L
    private const val MAX_BACKOFF_MS = 60_000L

    private const val SPACE_EVERY_MS = 5 * 60_000L

    private const val MAX_NEW_FILES_PER_PASS = 3

    /**
     * Guarded by lock. kick sets it and each pass clears it first, so a kick that arrives during a
     * pass stops the thread from exiting afterwards.
     */
    private var kicked = false
    private var thread: Thread? = null

    /**
     * Maps a recording id to the index of the chunk it is currently writing.
     */
    private val writing = ConcurrentHashMap<String, Int>()

    /**
     * Maps a recording id to the wall-clock time before which it is not retried; fileBackoff keeps
     * the last delay used, to double it.
     */
    private val retryAt = ConcurrentHashMap<String, Long>()
    private val fileBackoff = ConcurrentHashMap<String, Long>()
    @Volatile private var nextWakeMs = WAITING_MS
    @Volatile private var lastSpaceCheck = 0L

    /**
     * True while no folder is configured or a pass has failed; it is cleared by an upload that
     * succeeds or a pass that finds nothing to do.
     */
    @Volatile var stalled: Boolean = false
        private set

    private val lock = Object()

    fun writingChunk(id: String, index: Int) { writing[id] = index }
    fun doneWriting(id: String) { writing.remove(id) }

    /**
     * Starts a thread only if none is alive, and notifyAll wakes a thread waiting in waitForKick.
     */
    fun kick(ctx: Context) {
        val app = ctx.applicationContext
        synchronized(lock) {
            kicked = true
            val t = thread
            if (t == null || !t.isAlive) {
                val fresh = Thread({ run(app) }, "smc-net-upload")
                fresh.isDaemon = true
                fresh.start()
                thread = fresh
            }
            lock.notifyAll()
        }
    }

    /**
     * Counts any subdirectory as work, including ones marked gone or with an unreadable manifest;
     * a missing root gives false.
     */
    fun hasWork(ctx: Context): Boolean =
        NetSpool.root(ctx).listFiles()?.any { it.isDirectory } ?: false

    class Pending(val manifest: NetSpool.Manifest, val pendingBytes: Long)

    fun pending(ctx: Context): List<Pending> =
        NetSpool.root(ctx).listFiles().orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { d ->
                val m = NetSpool.read(d) ?: return@mapNotNull null
                if (m.gone) null else Pending(m, NetSpool.pendingBytes(d))
            }

    /**
     * Marks the manifest gone first, so a running upload stops at its next manifest read. The
     * folder is removed now only if no chunk is being written; otherwise pass removes it later.
     */
    fun discard(ctx: Context, id: String) {
        val dir = NetSpool.dir(ctx, id)
        NetSpool.update(dir) { it.copy(gone = true) }
        for (f in NetSpool.chunks(dir)) f.delete()
        if (writing[id] == null) NetSpool.deleteAll(dir)
        retryAt.remove(id)
        fileBackoff.remove(id)
    }

    private fun run(app: Context) {
        var backoff = FIRST_BACKOFF_MS
        while (true) {
            // Cleared before the pass, so a kick during the pass is still set when the result is
            // checked.
            synchronized(lock) { kicked = false }
            val status = try {
                pass(app)
            } catch (t: Throwable) {
                Log.w(TAG, "Upload pass failed (${t.javaClass.simpleName})")
                Pass.FAILED
            }
            when (status) {
                // The thread ends unless a kick arrived during the pass.
                Pass.IDLE -> synchronized(lock) {
                    stalled = false
                    if (!kicked) { thread = null; return }
                }
                // Stalled for want of a folder, the thread ends like IDLE; the next kick starts a
                // new one.
                Pass.NO_FOLDER -> synchronized(lock) {
                    stalled = true
                    if (!kicked) { thread = null; return }
                }
                Pass.WAITING -> {
                    backoff = FIRST_BACKOFF_MS
                    waitForKick(nextWakeMs)
                }
                // Three failures in a row sleep 15 s, 30 s and then 60 s; a WAITING result resets
                // this.
                Pass.FAILED -> {
                    stalled = true
                    sleepQuietly(backoff)
                    backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
                }
            }
        }
    }

    private fun waitForKick(ms: Long) = synchronized(lock) {
        // Skipped if a kick already came in; at least 1 ms because wait(0) would wait with no
        // timeout.
        if (!kicked) try { lock.wait(ms.coerceAtLeast(1)) } catch (_: InterruptedException) {}
    }

    private fun sleepQuietly(ms: Long) {
        try { Thread.sleep(ms) } catch (_: InterruptedException) {}
    }

    private enum class Pass { IDLE, WAITING, FAILED, NO_FOLDER }

    /**
     * null gives 15000, 15000 gives 30000, and 40000 gives 60000 after the cap.
     */
    fun nextFileBackoff(previous: Long?): Long =
        if (previous == null) FIRST_BACKOFF_MS else (previous * 2).coerceAtMost(MAX_BACKOFF_MS)

    private fun pass(app: Context): Pass {
        val dirs = NetSpool.root(app).listFiles().orEmpty().filter { it.isDirectory }
        if (dirs.isEmpty()) return Pass.IDLE
        // May be null. It is only needed once a chunk is ready, so cleanup still runs when no
        // folder is set.
        val cfg = NetFolderStore.read(app)

        // Folders whose manifest can't be read go to orphan instead.
        val items = dirs.mapNotNull { d -> NetSpool.read(d)?.let { d to it } ?: run { orphan(d); null } }
        var wait = WAITING_MS
        var pending = false
        // Oldest recordings first, by startedAt.
        for ((dir, saved) in items.sortedBy { it.second.startedAt }) {
            val id = saved.id
            val liveJob = RecordingService.jobs.containsKey(id)
            val writingIdx = writing[id]

            if (saved.gone) {
                // Keep the chunk being written and any after it.
                for (f in NetSpool.chunks(dir)) {
                    // With a writer at index 4, chunks 2 and 3 are deleted while 4 and 5 are kept.
                    // Unparsable names count as 0, and with no writer every chunk is deleted.
                    val beforeWriter = writingIdx?.let { w -> (NetSpool.chunkIndex(f.name) ?: 0) < w } ?: true
                    if (beforeWriter) f.delete()
                }
                if (!liveJob && writingIdx == null) NetSpool.deleteAll(dir)
                continue
            }

            val ready = NetSpool.uploadable(NetSpool.chunks(dir), writingIdx)
            // Nothing is ready. A finished recording with a remote file is removed; a finished one
            // that never made a remote file and has no chunks is also forgotten; anything else
            // still pending keeps the pass waiting.
            if (ready.isEmpty()) {
                if (!liveJob && writingIdx == null && saved.remoteName != null) NetSpool.deleteAll(dir).also { RecorderPlugin.emitChanged() }
                else if (!liveJob && writingIdx == null && NetSpool.chunks(dir).isEmpty()) {
                    NetSpool.deleteAll(dir); RecordingStore.forget(app, id); RecorderPlugin.emitChanged()
                } else pending = true
                continue
            }

            // Leaves the remaining folders unvisited for this pass.
            val folder = cfg ?: return Pass.NO_FOLDER
            val now = System.currentTimeMillis()
            val due = retryAt[id]
            // Still backing off; a retry due in 8 s makes the thread wake in 8 s.
            if (due != null && due > now) {
                wait = minOf(wait, due - now)
                pending = true
                continue
            }

            try {
                upload(app, folder, dir, ready)
                stalled = false
                retryAt.remove(id)
                fileBackoff.remove(id)
            } catch (t: Throwable) {
                // An error limited to this file holds back only this recording while the others
                // continue, and the share is still recorded as reachable.
                if (NetErrors.uploadScope(t) == NetErrors.Scope.FILE) {
                    val backoff = nextFileBackoff(fileBackoff[id])
                    fileBackoff[id] = backoff
                    retryAt[id] = System.currentTimeMillis() + backoff
                    wait = minOf(wait, backoff)
                    pending = true
                    NetStatus.record(folder.key, true)
                    Log.w(TAG, "One upload is held back (${t.javaClass.simpleName})")
                    continue
                }
                // Any other error ends the whole pass, and run applies its shared backoff.
                if (NetErrors.isDiskFull(t)) {
                    NetStatus.record(folder.key, true, 0L)
                    RecordingService.shareFull()
                } else {
                    NetStatus.record(folder.key, false)
                }
                Log.w(TAG, "Upload waiting for the network folder (${t.javaClass.simpleName})")
                return Pass.FAILED
            }

            // The folder stays while the recording is live, being written, or has chunks left.
            if (RecordingService.jobs.containsKey(id) || writing[id] != null ||
                NetSpool.chunks(dir).isNotEmpty()) {
                pending = true
            } else {
                NetSpool.deleteAll(dir)
                RecorderPlugin.emitChanged()
            }
        }

        nextWakeMs = wait
        if (pending) return Pass.WAITING
        // Looks at the root again, since folders may have appeared during the pass.
        return if (NetSpool.root(app).listFiles().orEmpty().any { it.isDirectory }) Pass.WAITING else Pass.IDLE
    }

    /**
     * Deletes a folder without a readable manifest only when no job or writer owns it and it has
     * been untouched for 60 s.
     */
    private fun orphan(d: File) {
        val id = d.name
        if (RecordingService.jobs.containsKey(id) || writing.containsKey(id)) return
        if (System.currentTimeMillis() - d.lastModified() < 60_000) return
        NetSpool.deleteAll(d)
    }

    /**
     * Returns the manifest with a remote file on the current share root, creating that file if
     * needed, or null when the manifest update fails.
     */
    private fun ensureRemote(
        app: Context, cfg: NetFolder, c: NetConn, dir: File, m: NetSpool.Manifest
    ): NetSpool.Manifest? {
        val root = NetFolderRules.smbRoot(cfg)
        var cur = m
        // A remote file on a different share root can't be continued.
        if (cur.remoteName != null && !cur.root.equals(root, ignoreCase = true))
            cur = NetSpool.update(dir) { NetSpool.continueInNewFile(it) } ?: return null
        if (cur.remoteName != null) return cur

        val wanted = NetSpool.wantedName(cur)
        var name = NetShare.uniqueName(c, wanted)
        var taken = 0
        while (true) {
            try {
                NetShare.createNew(c, name)
                break
            } catch (t: Throwable) {
                // Retries a taken name with a fresh unique one; the sixth clash is rethrown.
                if (!NetErrors.isNameTaken(t) || ++taken > 5) throw t
                name = NetShare.uniqueName(c, wanted)
            }
        }
        val named = NetSpool.update(dir) {
            it.copy(remoteName = name, remoteBytes = 0L, root = root, label = cfg.label)
        } ?: return null
        RecordingStore.setPath(app, named.id, NetFolderRules.smbUrl(cfg, name))
        RecorderPlugin.emitChanged()
        return named
    }

    @Throws(NetFailure::class)
    private fun upload(app: Context, cfg: NetFolder, dir: File, ready: List<File>) = NetShare.withShare(app) { c ->
        NetShare.ensureFolder(c)

        var stale = 0
        for (f in ready) {
            if (!f.exists()) continue
            val idx = NetSpool.chunkIndex(f.name) ?: continue
            while (true) {
                // The manifest is read again for every attempt, so a discard or a file switch
                // takes effect between chunks.
                val m = NetSpool.read(dir) ?: return@withShare
                if (m.gone) return@withShare
                // Already recorded as appended, so the chunk is deleted without being written
                // again.
                if (idx <= m.lastChunk) { f.delete(); break }

                val cur = ensureRemote(app, cfg, c, dir, m) ?: return@withShare
                val rn = cur.remoteName ?: return@withShare
                try {
                    NetShare.writeAt(c, rn, cur.remoteBytes, f)
                } catch (t: Throwable) {
                    // The remote file vanished: start a new one and retry this chunk.
                    if (NetErrors.isGone(t) && ++stale <= 3) {
                        NetSpool.update(dir) { NetSpool.continueInNewFile(it) }
                        continue
                    }
                    throw t
                }
                // The manifest is updated before the chunk is deleted. If the run stops in
                // between, the check above removes the chunk next time.
                NetSpool.update(dir) { it.copy(remoteBytes = it.remoteBytes + f.length(), lastChunk = idx) }
                    ?: return@withShare
                f.delete()
                break
            }
        }

        val now = System.currentTimeMillis()
        // Share space is queried at most once per SPACE_EVERY_MS; otherwise only reachability is
        // recorded.
        if (now - lastSpaceCheck > SPACE_EVERY_MS) {
            lastSpaceCheck = now
            val s = runCatching { NetShare.space(c) }.getOrNull()
            if (s != null) {
                NetStatus.record(cfg.key, true, s.first, s.second)
                if (NetShare.isShareFull(s.first, s.second)) RecordingService.shareFull()
            } else {
                NetStatus.record(cfg.key, true)
            }
        } else NetStatus.record(cfg.key, true)
    }
}
