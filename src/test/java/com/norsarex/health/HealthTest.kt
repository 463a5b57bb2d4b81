/*
 * Tests device health. HealthStore keeps an on-screen flag and a heartbeat in preferences and
 * classifies how the previous process ended. Renderer-gone events are queued and drained through
 * the DeviceHealth plugin. Vitals and DeviceScan read shadowed system services, and SplashClock is
 * checked as well. The previous process is faked by writing its preference keys with another pid,
 * and a new process is simulated by resetting HealthStore's flags via reflection before calling
 * onProcessStart.
 */
package com.norsarex.health

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.view.Display
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.norsarex.MainActivity
import com.norsarex.SplashClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences HealthStore keeps its state in; tests write and read its keys directly.
     */
    private val prefs = app.getSharedPreferences("smc_device_health", Context.MODE_PRIVATE)
    private val am = app.getSystemService(ActivityManager::class.java)!!

    /** HealthStore judges the previous process once per process: start over as a new one. */
    private fun newProcess() {
        for (flag in listOf("started", "handlerInstalled"))
            // Clearing started and handlerInstalled on the HealthStore object makes onProcessStart
            // judge the previous process and install its default exception handler again.
            HealthStore::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(HealthStore, false)
        HealthStore.onProcessStart(app)
    }

    private fun previous(onScreen: Boolean, versionCode: Long = 0, boot: Long = 0) {
        // A pid one above ours marks the state as another process's, and fgSince 1000 with
        // lastBeat 61000 ms gives the expected 60 on-screen seconds.
        prefs.edit().putBoolean("fg", onScreen).putInt("pid", Process.myPid() + 1).putLong("vc", versionCode)
            .putLong("boot", boot).putLong("fgSince", 1_000).putLong("lastBeat", 61_000).commit()
    }

    private fun exits(): List<JSONObject> = HealthStore.takePending(app).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Awaits up to 10 seconds; a rejected call has no result, so the !! fails the test.
     */
    private fun call(bridge: Bridge, plugin: String, method: String): JSObject =
        bridge.call(plugin, method, JSObject()).also { assertTrue(it.await(10_000)) }.result!!

    @Test
    fun startKeepsTheOnScreenFlagAndHeartbeat() {
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Running the activity to resumed marks the app on screen.
        assertTrue(HealthStore.isOnScreen(app))
        val beat = prefs.getLong("lastBeat", 0)
        // Advancing the main looper 61 seconds must produce a heartbeat that moves lastBeat
        // forward.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertTrue(prefs.getLong("lastBeat", 0) > beat)
        started.pause()
        assertFalse(HealthStore.isOnScreen(app))
    }

    @Test
    fun classifiesThePreviousExit() {
        // On screen, with stored version 0, boot 0 and no system exit record: reported as killed
        // with reason unknown.
        previous(onScreen = true)
        newProcess()
        exits().single().run {
            assertEquals("killed", getString("kind"))
            assertEquals("unknown", getString("exitReason"))
            assertEquals(60, getInt("onScreenSec"))
        }
        // A different stored boot value gives box_restarted.
        previous(onScreen = true, boot = 1)
        newProcess()
        assertEquals("box_restarted", exits().single().getString("exitReason"))
        previous(onScreen = true, versionCode = 41)
        newProcess()
        // Stored versionCode 41 yields no record at all.
        assertTrue(exits().isEmpty()) // an update, not a kill

        previous(onScreen = false)
        // Off screen, a system ApplicationExitInfo for the previous pid supplies the details:
        // REASON_LOW_MEMORY maps to low_memory, and a pss of 300*1024 kB reports 300 MB.
        shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setPid(Process.myPid() + 1)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setImportance(100).setTimestamp(5_000)
                .setPss(300 * 1024L).setStatus(9).build()
        )
        newProcess()
        exits().single().run {
            assertEquals("killed", getString("kind"))
            assertEquals("low_memory", getString("exitReason"))
            assertEquals(300, getInt("pssMb"))
            assertEquals(9, getInt("exitStatus"))
        }
        // The same stored state again, but the system record already reported is not reported a
        // second time.
        previous(onScreen = false)
        newProcess()
        assertTrue(exits().isEmpty()) // the system record is reported once

        // Removes the current handler so that newProcess installs HealthStore's, calls it with an
        // exception caused by an IOException, then restores the runner's handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.let { handler ->
            Thread.setDefaultUncaughtExceptionHandler(null)
            newProcess()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom", IOException()))
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // The next process reports the saved crash: the stack starts with the class name and " at
        // " frames and ends with the cause.
        previous(onScreen = true)
        newProcess()
        exits().single().run {
            assertEquals("crash", getString("kind"))
            assertTrue(getString("stack").startsWith("java.lang.IllegalStateException\n at "))
            assertTrue(getString("stack").endsWith("caused by java.io.IOException"))
        }
    }

    @Test
    fun queuesRendererEventsAndDrainsThemThroughThePlugin() {
        // Paused, so the renderer loss that follows happens off screen and is not queued.
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().pause().get().bridge
        HealthStore.noteRendererGone(app, didCrash = false, playerActive = true)
        assertEquals("[]", call(bridge, "DeviceHealth", "takeLastExits").getJSONArray("exits").toString())
        HealthStore.setOnScreen(app, true)
        HealthStore.noteRendererGone(app, didCrash = false, playerActive = true)
        // Six on-screen events, but five are drained and the first is a crash, so the non-crash
        // event is not among them; a second take is empty.
        repeat(5) { HealthStore.noteRendererGone(app, didCrash = true, playerActive = false) }
        val drained: JSONArray = call(bridge, "DeviceHealth", "takeLastExits").getJSONArray("exits")
        assertEquals(5, drained.length())
        assertEquals("renderer_crashed", drained.getJSONObject(0).getString("exitReason"))
        assertEquals(0, call(bridge, "DeviceHealth", "takeLastExits").getJSONArray("exits").length())
    }

    @Test
    fun reportsVitalsAndScansTheDevice() {
        // 512 and 2048 MiB set via shl 20 come back as memAvailMb and memTotalMb.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 512L shl 20; totalMem = 2048L shl 20 })
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Fakes the active network as ethernet with internet access and 100000 kbps down, which
        // the vitals report as wired and online.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).setLinkDownstreamBandwidthKbps(100_000)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1920dp-h1080dp")
        // Of the two modes, the scan reports the larger, 3840x2160, as the maximum.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1920, 1080, 60f), Display.Mode(3840, 2160, 60f))
        // A hardware HEVC decoder with a size range up to 4096x2304 and a Main10 HDR10 level,
        // expected to read as uhd and tenBit; no AV1 codec is added.
        val hevc = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/hevc"); setString("size-range", "64x64-4096x2304") }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.box.hevc.decoder").setIsHardwareAccelerated(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(hevc)
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.HEVCProfileMain10HDR10; level = CodecProfileLevel.HEVCMainTierLevel51 })).setColorFormats(intArrayOf(0x7f420888)).build()
            ).build()
        )

        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge
        val vitals = call(bridge, "DeviceHealth", "getDeviceVitals")
        assertEquals(512, vitals.getInt("memAvailMb"))
        assertEquals(2048, vitals.getInt("memTotalMb"))
        assertTrue(vitals.getBoolean("wired") && vitals.getBoolean("online"))
        // Only the presence of these keys is checked, since their values depend on the host.
        for (key in listOf("model", "sdk", "cpuCores", "storageFreeMb", "uptimeSec", "appUptimeSec")) assertTrue(key, vitals.has(key))

        val scan = DeviceScan.read(app)
        assertTrue(scan.getJSONObject("storage").getLong("totalBytes") >= 0)
        assertTrue(scan.getJSONObject("cpu").getInt("cores") > 0)
        scan.getJSONObject("display").run {
            assertEquals(3840, getInt("maxWidthPx"))
            assertEquals(2160, getInt("maxHeightPx"))
        }
        scan.getJSONObject("codecs").getJSONObject("hevc").run {
            assertTrue(getBoolean("decoder") && getBoolean("hardware") && getBoolean("uhd") && getBoolean("tenBit"))
        }
        assertFalse(scan.getJSONObject("codecs").getJSONObject("av1").getBoolean("decoder"))
        scan.getJSONObject("network").run {
            assertEquals("ethernet", getString("type"))
            assertEquals(100_000, getInt("downKbps"))
        }
        // With only ethernet active, the scan has no wifi section.
        assertFalse(scan.has("wifi"))
    }

    @Test
    fun splashTimeLeft() {
        // With first argument 1000: 2000 gives 1500, 500 gives SHOW_MS, and 9000 gives 0, never a
        // negative value.
        assertEquals(1500L, SplashClock.timeLeft(1000, 2000))
        assertEquals(SplashClock.SHOW_MS, SplashClock.timeLeft(1000, 500))
        assertEquals(0L, SplashClock.timeLeft(1000, 9000))
    }
}
