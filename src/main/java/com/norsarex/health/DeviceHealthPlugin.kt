/*
 * Collects a point-in-time health snapshot of the device and returns it to the Capacitor web layer
 * as the "DeviceHealth" plugin. getDeviceVitals resolves the call with the object built by the
 * companion's vitals, which reads build info, memory, storage, network and uptime. Each probe is
 * wrapped so that a failure only leaves out its own keys. takeLastExits resolves with the records
 * returned by HealthStore.takePending, repackaged as Capacitor objects. vitals depends only on the
 * Context passed in, so it can also be called outside a plugin call.
 */
package com.norsarex.health

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "DeviceHealth")
class DeviceHealthPlugin : Plugin() {

    companion object {
        /**
         * Byte-to-mebibyte divisor. Integer division floors, so a totalMem of 3,221,225,472 bytes
         * becomes 3072, and any remainder below 1 MiB is dropped.
         */
        private const val MIB = 1024L * 1024L

        /** Any single probe may throw on exotic devices —
         *  each is isolated so the rest of the snapshot still returns. */
        fun vitals(ctx: Context): JSObject = JSObject().apply {
            // The model string is capped at 80 characters.
            put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            put("sdk", Build.VERSION.SDK_INT)
            put("cpuCores", Runtime.getRuntime().availableProcessors())

            try {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                put("memAvailMb", mi.availMem / MIB)
                put("memTotalMb", mi.totalMem / MIB)
                put("lowMemory", mi.lowMemory)
                put("lowRamDevice", am.isLowRamDevice)
            } catch (_: Throwable) {}

            try {
                val stat = StatFs(Environment.getDataDirectory().path)
                // Free space is available blocks times block size, which is the bytes the app can
                // use on the data partition, floored to MiB.
                put("storageFreeMb", stat.availableBlocksLong * stat.blockSizeLong / MIB)
            } catch (_: Throwable) {}

            try {
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                val onWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                try {
                    put("wired", caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true)
                    // online only reflects that the network advertises internet capability. It
                    // does not check that the connection is validated.
                    put("online", caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
                } catch (_: Throwable) {}
                if (onWifi) {
                    // Best-effort: a failing WifiManager query only drops the Wi-Fi fields.
                    val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val wi = wm.connectionInfo
                    val rssi = wi?.rssi
                    // RSSI outside -126..0 dBm is left out rather than reported, so a missing
                    // wifiRssi key means there was no plausible reading.
                    if (rssi != null && rssi in -126..0) {
                        put("wifiRssi", rssi)
                    }
                    if (wi != null && wi.linkSpeed > 0) {
                        put("wifiLinkMbps", wi.linkSpeed)
                    }
                    if (wi != null && wi.frequency > 0) {
                        put("wifiFreqMhz", wi.frequency)
                    }
                }
            } catch (_: Throwable) {}

            // elapsedRealtime counts from boot, including deep sleep. appUptimeSec subtracts the
            // process start on the same clock: 90,000 ms now minus a 30,000 ms start gives 60.
            put("uptimeSec", SystemClock.elapsedRealtime() / 1000L)
            try {
                put("appUptimeSec", (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000L)
            } catch (_: Throwable) {}
        }
    }

    @PluginMethod
    fun getDeviceVitals(call: PluginCall) {
        call.resolve(vitals(context))
    }

    /** Drains the buffered exit-reason history (HealthStore). */
    @PluginMethod
    fun takeLastExits(call: PluginCall) {
        // Each entry that optJSONObject can read as an object is copied into a JSObject, and any
        // other entry is skipped. An empty result still resolves with an empty exits array.
        val exits = HealthStore.takePending(context)
        val arr = JSArray()
        for (i in 0 until exits.length()) {
            exits.optJSONObject(i)?.let { arr.put(JSObject.fromJSONObject(it)) }
        }
        call.resolve(JSObject().put("exits", arr))
    }
}
