/*
 * Exposes a stored programme guide to the Capacitor web layer. fetchGuide checks its options and
 * queues a download on a single background worker, where runGuide streams XmltvGuide.fetchSink
 * output into GuideStore.load and reports the counts. rows, has and meta read the store on a
 * two-thread query pool through exec. The store is opened lazily on first use and shared by both
 * pools, and drop runs on the guide worker so it follows any download queued before it. Every path
 * settles the PluginCall, and failures become short codes with messages from MESSAGES.
 */
package com.norsarex.epg

import android.database.SQLException
import android.os.Process
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "SmcEpg")
class EpgPlugin : Plugin() {

    private val tag = "SMC-Epg"
    /**
     * Query pool for rows, has and meta; its two threads let reads run alongside each other and
     * alongside a download on guidePool.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Volatile so a store created on one pool thread is visible to the other without taking the
     * lock; null until guideStore first runs.
     */
    @Volatile private var store: GuideStore? = null

    // Guide downloads run one at a time on their own worker thread at background priority.
    private val guidePool = Executors.newSingleThreadExecutor { runnable ->
        Thread({
            try {
                // Setting the priority can throw; the failure is ignored so the download still
                // runs at default priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            } catch (_: Throwable) {
            }
            runnable.run()
        }, "smc-guide")
    }

    /**
     * Double-checked lazy creation: the unlocked read serves the usual case, and the second read
     * under the lock keeps two threads from each opening a GuideStore on the same database file.
     */
    private fun guideStore(): GuideStore {
        var existing = store
        if (existing == null) {
            synchronized(this) {
                existing = store
                if (existing == null) {
                    existing = GuideStore(
                        context,
                        File(context.noBackupFilesDir, GuideStore.FILE)
                    )
                    store = existing
                }
            }
        }
        // Both branches leave existing set, so the assertion holds.
        return existing!!
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // shutdownNow interrupts running tasks and drops queued ones, and later execute calls are
        // refused, which the callers reject as UNAVAILABLE.
        pool.shutdownNow()
        guidePool.shutdownNow()
        try {
            // Closing is best effort, so a failure here cannot break teardown.
            store?.close()
        } catch (_: Throwable) {
        }
    }

    @PluginMethod
    fun fetchGuide(call: PluginCall) {
        val key = call.getString("key")
        val guideUrl = call.getString("url")
        // seconds drops fractions, so 1700000000.9 becomes 1700000000.
        val fromSec = call.seconds("fromSec")
        val toSec = call.seconds("toSec")
        // Without a usable pastFromSec the past window starts at fromSec.
        val pastFromSec = call.seconds("pastFromSec") ?: fromSec
        val channelIds = call.strings("channelIds")
        // A set, so membership checks during parsing don't scan a list.
        val pastIds = call.strings("pastIds").toHashSet()
        if (
            key.isNullOrBlank() ||
            guideUrl == null ||
            !(
                guideUrl.startsWith("http://", ignoreCase = true) ||
                    guideUrl.startsWith("https://", ignoreCase = true)
                ) ||
            fromSec == null ||
            toSec == null ||
            toSec <= fromSec ||
            pastFromSec == null
        ) {
            return call.reject("key, url (http/https) and fromSec < toSec required", "invalid")
        }
        val lowMemory = call.getBoolean("lowMemory", false) == true
        // Values are in milliseconds and clamped. An absent connectTimeout means 15 s, and 500
        // becomes 1000. An absent readTimeout means 120 s, and 400000 becomes 300000.
        val connectTimeout = (call.getInt("connectTimeout") ?: 15000).coerceIn(1_000, 120_000)
        val readTimeout = (call.getInt("readTimeout") ?: 120_000).coerceIn(1_000, 300_000)
        // Total time allowed for the download; longer by default on low-memory devices.
        val deadlineMs = (call.getInt("deadlineMs") ?: if (lowMemory) DEADLINE_LOW_MS else DEADLINE_MS).coerceIn(10_000, 600_000)
        try {
            // Options are read and checked on the calling thread, so the worker only receives
            // validated values.
            guidePool.execute {
                runGuide(call, key, guideUrl, fromSec, toSec, channelIds, pastIds, pastFromSec, lowMemory, connectTimeout, readTimeout, deadlineMs)
            }
        } catch (_: Exception) {
            // A pool refusing work is rejectable, not fatal: the call still has to settle.
            call.reject("guide unavailable", "UNAVAILABLE")
        }
    }

    private fun runGuide(
        call: PluginCall,
        key: String,
        guideUrl: String,
        fromSec: Long,
        toSec: Long,
        channelIds: List<String>,
        pastIds: Set<String>,
        pastFromSec: Long,
        lowMemory: Boolean,
        connectTimeout: Int,
        readTimeout: Int,
        deadlineMs: Int
    ) {
        // Every path settles the call, and no failure escapes the worker thread.
        val out = JSObject()
        try {
            val startedAt = System.currentTimeMillis()
            val guideStore = guideStore()
            val nowSec = System.currentTimeMillis() / 1000
            var zone: Int? = null
            // Download size cap: 256 MiB on low-memory devices, 512 MiB otherwise.
            val cap = if (lowMemory) XmltvGuide.MAX_BYTES_LOW else XmltvGuide.MAX_BYTES
            // load gets the widest window, from the earlier of fromSec and pastFromSec up to
            // toSec, and a row limit from GuideStore.maxRowsFor. It hands the lambda an emit sink,
            // and the lambda answers with the parser's truncated flag.
            val stored = guideStore.load(
                key,
                nowSec,
                minOf(fromSec, pastFromSec),
                toSec,
                GuideStore.maxRowsFor(context.noBackupFilesDir, lowMemory)
            ) { emit ->
                val parsed = XmltvGuide.fetchSink(
                    guideUrl,
                    fromSec,
                    toSec,
                    channelIds,
                    pastIds,
                    pastFromSec,
                    cap,
                    connectTimeout,
                    readTimeout,
                    startedAt + deadlineMs,
                    emit
                )
                // zone is set from inside the lambda. If the lambda does not run, it stays null
                // and is sent as JSON null.
                zone = parsed.zoneOffsetMin
                parsed.truncated
            }
            Log.i(
                tag,
                "guide ${stored.programmes} programmes, ${stored.channels} channels${if (stored.truncated) " (cut to fit)" else ""}, ${System.currentTimeMillis() - startedAt} ms"
            )
            out.put("status", 200)
            out.put("channels", stored.channels)
            out.put("programmes", stored.programmes)
            out.put("truncated", stored.truncated)
            // JSONObject.NULL rather than Kotlin null, because org.json removes a key that is put
            // with null and zoneOffsetMin would then be missing.
            out.put("zoneOffsetMin", zone ?: JSONObject.NULL)
        } catch (e: Throwable) {
            // A SocketTimeoutException, for example, becomes "timeout" with the message "guide
            // server timed out".
            val code = codeOf(e)
            quietly {
                call.reject(MESSAGES[code] ?: "guide failed", code)
            }
            // Returning here stops the resolve below from running after a reject.
            return
        }
        quietly {
            call.resolve(out)
        }
    }

    @PluginMethod
    fun rows(call: PluginCall) {
        val key = call.getString("key")
        // At most MAX_ROW_IDS distinct channel ids per query.
        val ids = call.strings("ids").distinct().take(MAX_ROW_IDS)
        val fromSec = call.seconds("fromSec")
        val toSec = call.seconds("toSec")
        // Defaults to 16 and is clamped, so 0 becomes 1 and 5000 becomes 2000.
        val perChannel = (call.getInt("perChannel") ?: 16).coerceIn(1, 2000)
        if (key.isNullOrBlank() || fromSec == null || toSec == null || toSec <= fromSec) {
            return call.reject("key and fromSec < toSec required", "invalid")
        }
        exec(call) {
            val found = guideStore().rows(key, ids, fromSec, toSec, perChannel)
            val by = JSObject()
            // Each channel id maps to an array of [start, stop, title, desc] arrays, with fields
            // identified by position rather than by name.
            for ((id, programmes) in found) {
                val arr = JSONArray()
                for (programme in programmes) {
                    arr.put(
                        JSONArray()
                            .put(programme.start)
                            .put(programme.stop)
                            .put(programme.title)
                            .put(programme.desc)
                    )
                }
                by.put(id, arr)
            }
            JSObject().put("rows", by)
        }
    }

    /**
     * Which of the given channels the store has guide for at the given instant (default now).
     */
    @PluginMethod
    fun has(call: PluginCall) {
        val key = call.getString("key")
        val ids = call.strings("ids").distinct().take(MAX_ROW_IDS)
        if (key.isNullOrBlank()) {
            return call.reject("key required", "invalid")
        }
        exec(call) {
            // Read on the worker, so the default is the time the query runs, not the time it was
            // called.
            val atSec = call.getLong("atSec") ?: (System.currentTimeMillis() / 1000)
            val found = JSArray()
            for (id in guideStore().has(key, ids, atSec)) {
                found.put(id)
            }
            JSObject().put("ids", found)
        }
    }

    /** Refresh stamp and counts of a stored guide; an empty object when there is none. */
    @PluginMethod
    fun meta(call: PluginCall) {
        val key = call.getString("key")
        if (key.isNullOrBlank()) {
            return call.reject("key required", "invalid")
        }
        exec(call) {
            val out = JSObject()
            // let fills the object only when the store has meta for key.
            guideStore().meta(key)?.let {
                out.put("fetchedAt", it.fetchedAt)
                out.put("from", it.from)
                out.put("to", it.to)
                out.put("channels", it.channels)
                out.put("programmes", it.programmes)
                out.put("truncated", it.truncated)
            }
            out
        }
    }

    /**
     * Drop the guide stored for key; an absent or blank key is passed to the store as null.
     * A failure still resolves the call.
     */
    @PluginMethod
    fun drop(call: PluginCall) {
        val key = call.getString("key")?.takeIf { it.isNotBlank() }
        try {
            // On the guide worker, so it runs after any download already queued there.
            guidePool.execute {
                // Separate quietly blocks, so the resolve still runs when drop throws.
                quietly {
                    guideStore().drop(key)
                }
                quietly {
                    call.resolve()
                }
            }
        } catch (_: Exception) {
            // A pool refusing work is rejectable, not fatal: the call still has to settle.
            call.reject("guide unavailable", "UNAVAILABLE")
        }
    }

    /**
     * Run [work] on the query pool and settle the call with its result. A failing query is
     * rejected as "file"; a pool that refuses work rejects the call as "UNAVAILABLE".
     */
    private fun exec(call: PluginCall, work: () -> JSObject) {
        try {
            pool.execute {
                // A Throwable from work is caught inside the task, so it never reaches the pool
                // thread.
                val out = try {
                    work()
                } catch (_: Throwable) {
                    // Reject so the bridge's promise settles, and keep the worker alive.
                    quietly {
                        call.reject("guide store unreadable", "file")
                    }
                    return@execute
                }
                quietly {
                    call.resolve(out)
                }
            }
        } catch (_: Exception) {
            // A pool refusing work is rejectable, not fatal: the call still has to settle.
            call.reject("guide unavailable", "UNAVAILABLE")
        }
    }

    /**
     * Entries that are not strings are converted by optString, and blank ones are skipped. For
     * example, ["a", "", " ", 7] yields ["a", "7"].
     */
    private fun PluginCall.strings(name: String): List<String> {
        val arr = getArray(name) ?: return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val value = arr.optString(i, "")
            if (value.isNotBlank()) {
                out.add(value)
            }
        }
        return out
    }

    /**
     * A numeric option as whole seconds; null when it is absent, not a number, infinite or NaN.
     */
    private fun PluginCall.seconds(name: String): Long? {
        // A numeric string such as "100" is not a Number and yields null.
        val raw = data.opt(name) as? Number ?: return null
        val value = raw.toDouble()
        if (value.isInfinite() || value.isNaN()) {
            return null
        }
        // Kotlin saturates on conversion, so 1e30 becomes Long.MAX_VALUE.
        return value.toLong()
    }

    /**
     * when takes the first matching branch, so SocketTimeoutException is named before the
     * catch-all. Anything unrecognised counts as "network".
     */
    private fun codeOf(t: Throwable): String = when (t) {
        is SQLException -> "store"
        is GuideStore.Empty -> "empty"
        is XmltvGuide.Truncated -> "truncated"
        is XmltvGuide.NotXmltv -> "not_xmltv"
        is XmltvGuide.TooLarge -> "too_large"
        is XmltvGuide.HttpStatus -> "http"
        is SocketTimeoutException -> "timeout"
        is IllegalArgumentException -> "invalid"
        else -> "network"
    }

    /** Runs [action]; a failure is logged, never thrown. */
    private fun quietly(action: () -> Unit) {
        try {
            action()
        } catch (_: Throwable) {
            // Only the fact of failure is logged, not the throwable.
            Log.w(tag, "bridge call failed")
        }
    }

    companion object {
        // Most channel ids a rows or has query takes.
        const val MAX_ROW_IDS = 200

        /**
         * Keys are the codes from codeOf, plus "file", which exec uses when a query fails.
         */
        val MESSAGES = mapOf(
            "timeout" to "guide server timed out",
            "network" to "guide server unreachable",
            "http" to "guide server answered with an error",
            "not_xmltv" to "not an XMLTV guide",
            "too_large" to "guide too large",
            "empty" to "guide has no programmes",
            "truncated" to "guide cut off",
            "store" to "guide store unwritable",
            "file" to "guide store unreadable",
            "invalid" to "guide address not usable",
        )

        // Default download deadlines, normal and low-memory.
        const val DEADLINE_MS = 180_000
        const val DEADLINE_LOW_MS = 300_000
    }
}
