/*
 * Keeps one cached snapshot of whether the configured network share can be reached and how much
 * space it has, and refreshes it on demand. refresh submits a probe to a single background thread,
 * which reads the stored folder, measures the share and writes the outcome through record. current
 * returns a snapshot younger than a minute, or starts refresh and waits a bounded time. Only the
 * latest snapshot is kept, so a probe for another key replaces it. inFlight is guarded by lock,
 * while last is volatile and read without it.
 */
package com.norsarex.dvr

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Caches the reachability and free/total space of the configured network share.
 *
 * A cached snapshot counts as fresh for [FRESH_MS]; probes run on a single background thread.
 */
object NetStatus {

    /** Result of one probe. */
    class Snapshot(
        /** Key of the folder the snapshot belongs to. */
        val key: String,
        /** Whether the share could be reached. */
        val reachable: Boolean,
        /** Free space in bytes; 0 if never measured. */
        val freeBytes: Long,
        /** Total volume space in bytes; 0 if never measured. */
        val totalBytes: Long,
        /** [System.currentTimeMillis] at the moment of measurement. */
        val atMs: Long
    )

    /**
     * One thread means probes never overlap, and the daemon flag keeps a pending probe from
     * holding the JVM open.
     */
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "smc-net-status").apply { isDaemon = true }
    }
    private val lock = Any()

    @Volatile
    private var last: Snapshot? = null

    /**
     * Ongoing probe. While it is running, new [refresh] calls return
     * the same Future instead of queueing another probe.
     */
    private var inFlight: Future<*>? = null

    /**
     * The cached value keeps for this many milliseconds. Defines what "fresh" means
     * in [current]: if the snapshot is younger, no new probe is started.
     */
    private const val FRESH_MS = 60_000L

    /** Last snapshot for [key], or null if there is none. */
    fun peek(key: String): Snapshot? =
        last?.takeIf { it.key == key }

    /** Drops the cached snapshot. */
    fun forget() {
        last = null
    }

    /**
     * Stores a probe result. A negative [free] or [total] keeps the previous value
     * for the same key, or 0 if there is none.
     */
    fun record(key: String, reachable: Boolean, free: Long = -1L, total: Long = -1L) {
        // Earlier sizes are reused only when the key matches, so after a key change or forget, a
        // failed probe stores 0 for both sizes.
        val prev = last?.takeIf { it.key == key }
        last = Snapshot(
            key = key,
            reachable = reachable,
            freeBytes = if (free >= 0) free else prev?.freeBytes ?: 0L,
            totalBytes = if (total >= 0) total else prev?.totalBytes ?: 0L,
            atMs = System.currentTimeMillis()
        )
    }

    /**
     * Returns the cached value if it is recent.
     * Otherwise starts a [refresh], waits for it up to [waitMs] and returns [peek].
     */
    fun current(ctx: Context, f: NetFolder, waitMs: Long): Snapshot? {
        val snap = peek(f.key)
        // A snapshot taken 59999 ms ago is fresh, but one taken 60000 ms ago is not, so it
        // triggers a probe.
        val fresh = snap != null && (System.currentTimeMillis() - snap.atMs) < FRESH_MS
        if (fresh) return snap
        // Start the probe and give it up to waitMs to finish.
        val fut = refresh(ctx)
        try {
            // A timeout or failure is swallowed, and a timeout does not cancel the probe, which
            // can still record its result later.
            fut.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            // timeout / exception — leave peek as is
        }
        // This can still be stale or null if the probe ran late or recorded a folder with a
        // different key.
        return peek(f.key)
    }

    /**
     * Starts an asynchronous probe of the share. If the previous probe is still
     * running, its [Future] is returned instead of submitting a new one.
     *
     * The [Future] can be ignored — the result appears in [peek] anyway.
     */
    fun refresh(ctx: Context): Future<*> {
        synchronized(lock) {
            // A burst of calls shares one running probe instead of queueing several.
            inFlight?.let { f -> if (!f.isDone) return f }
            // The queued task keeps only the application context, not the caller's context.
            val appCtx = ctx.applicationContext
            val fut = exec.submit {
                // With no stored folder, the task ends without recording anything, so peek stays
                // unchanged.
                val folder = NetFolderStore.read(appCtx) ?: return@submit
                try {
                    val (free, total) = NetShare.withShare(appCtx) { s -> NetShare.space(s) }
                    record(folder.key, reachable = true, free = free, total = total)
                } catch (_: Throwable) {
                    // Any failure marks the share unreachable and keeps the last known sizes for
                    // this key.
                    record(folder.key, reachable = false)
                }
            }
            inFlight = fut
            return fut
        }
    }
}
