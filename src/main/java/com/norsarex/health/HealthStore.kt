/*
 * Works out why the previous app process ended and queues short JSON reports for a later caller.
 * While the app is on screen, setOnScreen stores a foreground flag, the pid, the boot time, the
 * version and a heartbeat in shared preferences. On the next launch, onProcessStart compares these
 * values with the current process, the system exit records (API 30+) and a crash file written by
 * its uncaught-exception handler, then classifies the previous exit. noteRendererGone adds WebView
 * renderer events directly, and takePending drains the bounded queue. onProcessStart must run
 * before setOnScreen in each process, because it reads the previous fg and pid before they are
 * overwritten.
 */
package com.norsarex.health

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object HealthStore {

    private const val TAG = "SMC-Health"
    private const val PREFS = "smc_device_health"
    private const val CRASH_FILE = "health_crash.txt"
    // Сколько последних записей о завершениях храним до отправки.
    private const val MAX_PENDING = 5
    /**
     * The heartbeat period, which also sets the precision of onScreenSec to about one minute.
     */
    private const val BEAT_MS = 60_000L
    private const val MIB = 1024L * 1024L

    // Главный поток — для 60-секундного бита, который отмечает, что процесс жив.
    private val main = Handler(Looper.getMainLooper())

    // Контекст для бита. @Volatile — пишется в setOnScreen, а читается в beat.run().
    @Volatile private var beatCtx: Context? = null

    /**
     * Makes onProcessStart act once per process, so the previous process is judged only once.
     */
    @Volatile private var started = false
    /**
     * Stops the crash handler from being installed twice, which would chain it onto itself.
     */
    @Volatile private var handlerInstalled = false

    private val beat = object : Runnable {
        // When beatCtx is null the runnable returns without reposting, and that ends the loop
        // after setOnScreen(false).
        override fun run() {
            val c = beatCtx ?: return
            runCatching { prefs(c).edit().putLong("lastBeat", System.currentTimeMillis()).apply() }
            main.postDelayed(this, BEAT_MS)
        }
    }

    /**
     * -1 on failure matches the default for "vc", so an unknown version never counts as an update.
     */
    private fun versionCode(ctx: Context): Long = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }.getOrDefault(-1L)

    /**
     * lastUpdateTime changes on reinstall even when the version code stays the same, so it catches
     * updates that versionCode misses.
     */
    private fun installedAt(ctx: Context): Long = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
    }.getOrDefault(-1L)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Текущее wall-clock время минус uptime — константа в рамках одной загрузки. */
    private fun bootWallMs(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    fun onProcessStart(ctx: Context) {
        if (started) return
        started = true
        try {
            val app = ctx.applicationContext
            val p = prefs(app)
            val wasOn = p.getBoolean("fg", false)
            val prevPid = p.getInt("pid", 0)
            val prevBoot = p.getLong("boot", 0L)
            val prevSince = p.getLong("fgSince", 0L)
            val prevVc = p.getLong("vc", -1L)
            val prevInstalledAt = p.getLong("installedAt", -1L)

            // -1 means the value was never stored. For example, a stored vc of 41 with a current
            // 42 gives updated=true, which turns killed off.
            val updated = (prevVc != -1L && prevVc != versionCode(app)) ||
                (prevInstalledAt != -1L && prevInstalledAt != installedAt(app))
            // The previous process was marked on screen, and this is a different pid that did not
            // come from an update.
            val killed = wasOn && prevPid != android.os.Process.myPid() && !updated
            // The boot moment in wall time is compared with a 2-minute tolerance, so clock
            // adjustments are not taken for a reboot. A 50 s difference does not count; a 5 min
            // difference does.
            val bootChanged = killed && prevBoot > 0L &&
                kotlin.math.abs(bootWallMs() - prevBoot) > 120_000L

            val crashFile = File(app.filesDir, CRASH_FILE)
            // Reading is capped at the same 1200 characters that stackSummary produces. The file
            // is then deleted so each crash is reported only once.
            val crashInfo = runCatching { if (crashFile.exists()) crashFile.readText().take(1200) else null }.getOrNull()
            runCatching { crashFile.delete() }

            // Passes the timestamp of the last reported record, so only newer system records come
            // back.
            val exit = latestExit(app, p.getLong("lastExitTs", 0L))
            // Запоминаем время этой записи, чтобы не отчитаться о ней повторно.
            exit?.let { p.edit().putLong("lastExitTs", it.optLong("at", 0L)).apply() }
            val sysReason = exit?.optString("exitReason", "") ?: ""
            val sysForeground = exit?.optBoolean("foreground", false) ?: false
            val sysExplained = setOf(
                "anr",
                "low_memory",
                "excessive_resource_usage",
            ).contains(sysReason)
            // crashInfo and sysCrashed lead to a crash record, sysExplained leads to killed with
            // the system reason, and selfKilled covers the rest of an unexplained on-screen death.
            val sysCrashed = sysReason == "crash" || sysReason == "crash_native"
            // Процесс был на экране и умер не по понятной штатной причине.
            val selfKilled = killed && !setOf(
                "user_requested",
                "user_stopped",
                "exit_self",
                "package_updated",
                "package_state_change",
                "permission_change",
                "dependency_died",
            ).contains(sysReason)

            // Order matters, because the first true branch wins. A crash file beats any system
            // reason, and an explained reason beats the reboot guess.
            val record: JSONObject? = when {
                // Краш — записанный нами стек или причина crash/crash_native от системы,
                // но не во время обновления приложения.
                crashInfo != null || (sysCrashed && !updated) -> JSONObject()
                    .put("kind", "crash")
                    .put("exitReason", sysReason.ifEmpty { "crash" })
                    .put("stack", crashInfo ?: "")
                    .put("at", exit?.optLong("at", 0L) ?: p.getLong("crashAt", 0L))
                // A process that was foreground at death but not flagged fg (for example, before
                // setOnScreen ran) still gets a record here, unless an update explains it.
                exit != null && sysExplained && (killed || (sysForeground && !updated)) -> JSONObject()
                    .put("kind", "killed")
                    .put("exitReason", sysReason)
                    .put("at", exit.optLong("at", 0L))
                selfKilled -> {
                    // Перезагрузка устройства важнее причины от системы; без причины — unknown.
                    val reason = when {
                        // A changed boot time overrides whatever reason the system gave. With no
                        // reason and no reboot, "unknown" is recorded.
                        bootChanged -> "box_restarted"
                        sysReason.isNotEmpty() -> sysReason
                        else -> "unknown"
                    }
                    JSONObject().put("kind", "killed").put("exitReason", reason)
                        .put("at", exit?.optLong("at", 0L) ?: 0L)
                }
                else -> null
            }

            if (record != null) {
                // Сколько просидели на экране. Heartbeat пишется каждые BEAT_MS, так что
                // lastBeat — момент последнего подтверждённого «жив», а fgSince —
                // когда встали на экран; интервал точен до минуты.
                val lastBeat = p.getLong("lastBeat", 0L)
                // Example: fgSince at 10:00:00 and lastBeat at 10:05:30 give onScreenSec=330. The
                // time after the last beat is not counted.
                if (prevSince > 0L && lastBeat >= prevSince) {
                    record.put("onScreenSec", ((lastBeat - prevSince) / 1000L).coerceAtLeast(0L))
                }
                // Добавляем память и код завершения из системной записи о выходе.
                if (exit != null) {
                    // Memory and status appear only when a system exit record exists, so they
                    // never appear on API levels below 30.
                    if (exit.has("pssMb")) record.put("pssMb", exit.optLong("pssMb"))
                    if (exit.has("status")) record.put("exitStatus", exit.optInt("status"))
                }
                addPending(app, record)
            }
            // Resets the flag under the new pid, so the next launch sees fg=true only if
            // setOnScreen(true) ran in this process.
            p.edit().putBoolean("fg", false).putInt("pid", android.os.Process.myPid()).apply()
        } catch (t: Throwable) {
            // A failure here is only logged, and the crash handler below is still installed.
            Log.w(TAG, "Last exit not read", t)
        }
        installCrashHandler(ctx.applicationContext)
    }

    /**
     * Самая свежая системная запись о выходе новее [afterTs], не относящаяся
     * к текущему процессу.
     */
    private fun latestExit(ctx: Context, afterTs: Long): JSONObject? {
        // Below API 30, getHistoricalProcessExitReasons does not exist, and classification relies
        // only on the flags and the crash file.
        if (Build.VERSION.SDK_INT < 30) return null
        return runCatching {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
            // Only the 5 newest records are asked for. Records for the current pid and those
            // already reported are dropped.
            val list = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 5)
                .filter { it.timestamp > afterTs && it.pid != android.os.Process.myPid() }
            val ex = list.maxByOrNull { it.timestamp } ?: return null
            // Importance values are lower for more important processes, so ≤ VISIBLE means visible
            // or foreground. pss is in kilobytes, hence /1024 for MiB.
            JSONObject()
                .put("at", ex.timestamp)
                .put("exitReason", reasonName(ex.reason))
                .put("foreground", ex.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                .put("pssMb", ex.pss / 1024L)
                .put("status", ex.status)
        }.getOrNull()
    }

    /** Короткое имя причины выхода из ApplicationExitInfo. */
    private fun reasonName(r: Int): String = when (r) {
        // These names are the strings onProcessStart tests against. Any code not listed becomes
        // "unknown".
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_FREEZER -> "freezer"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        else -> "unknown"
    }

    /**
     * Отмечает, на экране ли приложение, и запускает или останавливает бит.
     * Бит обновляет lastBeat, так что при следующем запуске видно, когда процесс
     * был жив в последний раз.
     */
    fun setOnScreen(ctx: Context, on: Boolean) {
        // Failures are swallowed, so a broken preference store never reaches the caller.
        runCatching {
            val now = System.currentTimeMillis()
            val e = prefs(ctx).edit()
                .putBoolean("fg", on)
                .putInt("pid", android.os.Process.myPid())
                .putLong("boot", bootWallMs())
                .putLong("lastBeat", now)
            // Version and install time are stored only on entering the screen, and that is what
            // onProcessStart compares against.
            if (on) {
                e.putLong("fgSince", now)
                    .putLong("vc", versionCode(ctx))
                    .putLong("installedAt", installedAt(ctx))
            }
            // При уходе с экрана пишем синхронно (commit), чтобы fg=false успел
            // сохраниться до смерти процесса; при входе хватает apply.
            if (on) e.apply() else e.commit()
            // Removing first keeps at most one beat pending, even if setOnScreen(true) is called
            // repeatedly.
            main.removeCallbacks(beat)
            if (on) {
                // The application context is kept, so the beat holds no reference to the context
                // that was passed in.
                beatCtx = ctx.applicationContext
                main.postDelayed(beat, BEAT_MS)
            } else {
                beatCtx = null
            }
        }
    }

    /**
     * На экране ли приложение в текущем процессе — флаг fg плюс проверка pid,
     * чтобы не унаследовать флаг от прошлого процесса.
     */
    fun isOnScreen(ctx: Context): Boolean = runCatching {
        val p = prefs(ctx)
        // The pid check makes a flag left by a dead process read as false.
        p.getBoolean("fg", false) && p.getInt("pid", 0) == android.os.Process.myPid()
    }.getOrDefault(false)

    /**
     * Записывает падение или убийство процесса рендерера WebView.
     *  didCrash=true  — рендерер упал
     *  didCrash=false — рендерер убит системой
     */
    fun noteRendererGone(ctx: Context, didCrash: Boolean, playerActive: Boolean) {
        // Убийство без краша записываем, только если приложение на экране.
        if (!didCrash && !isOnScreen(ctx)) return
        runCatching {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // If the service is unavailable, MemoryInfo keeps its default values and the memory
            // fields reflect those.
            val mi = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
            val record = JSONObject()
                .put("kind", if (didCrash) "crash" else "killed")
                .put("exitReason", if (didCrash) "renderer_crashed" else "renderer_killed")
                .put("at", System.currentTimeMillis())
                .put("playerActive", playerActive)
                .put("memAvailMb", mi.availMem / MIB)
                .put("memTotalMb", mi.totalMem / MIB)
                .put("lowMemory", mi.lowMemory)
            addPending(ctx, record)
        }
    }

    /** Добавляет запись, оставляя не больше MAX_PENDING последних. */
    @Synchronized
    private fun addPending(ctx: Context, rec: JSONObject) {
        val p = prefs(ctx)
        // An unreadable stored list is replaced by an empty one, which drops the old records.
        val arr = runCatching { JSONArray(p.getString("pending", "[]")) }.getOrElse { JSONArray() }
        arr.put(rec)
        val pruned = JSONArray()
        // Example: 6 entries give from=1, so the oldest is dropped and the last 5 are kept.
        val from = (arr.length() - MAX_PENDING).coerceAtLeast(0)
        for (i in from until arr.length()) pruned.put(arr.get(i))
        // A synchronous commit, because this runs at startup or just before the renderer event is
        // lost.
        p.edit().putString("pending", pruned.toString()).commit()
    }

    /** Забирает накопленные записи и очищает их. */
    @Synchronized
    fun takePending(ctx: Context): JSONArray {
        return runCatching {
            val p = prefs(ctx)
            // If parsing throws, the key is not removed and an empty array is returned.
            val arr = JSONArray(p.getString("pending", "[]"))
            p.edit().remove("pending").apply()
            arr
        }.getOrElse { JSONArray() }
    }

    private fun installCrashHandler(app: Context) {
        if (handlerInstalled) return
        handlerInstalled = true
        // The earlier handler is kept, so default crash behaviour still happens after the file is
        // written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // Both writes are synchronous, because the process is about to die.
                File(app.filesDir, CRASH_FILE).writeText(stackSummary(error))
                prefs(app).edit().putLong("crashAt", System.currentTimeMillis()).commit()
            }
            prev?.uncaughtException(thread, error)
        }
    }

    /**
     * Builds the exception class, the top 5 frames and the root cause class, capped at 1200
     * characters.
     */
    fun stackSummary(error: Throwable): String {
        val sb = StringBuilder(error.javaClass.name)
        error.stackTrace.take(5).forEach { el ->
            sb.append("\n at ").append(el.className).append('.').append(el.methodName)
                .append('(').append(el.fileName ?: "?").append(':').append(el.lineNumber).append(')')
        }
        // Доходим до корневой причины (не глубже 10 шагов) и дописываем её класс.
        var root = error
        var depth = 0
        // The self-reference test and the 10-step limit stop cyclic cause chains from looping
        // forever.
        while (root.cause != null && root.cause !== root && depth < 10) {
            root = root.cause!!
            depth++
        }
        // The "caused by" line is added only when a distinct cause exists.
        if (root !== error) {
            sb.append("\ncaused by ").append(root.javaClass.name)
        }
        return sb.toString().take(1200)
    }
}
