/*
 * Builds a JSONObject describing the device's capabilities, with storage, cpu, display, codecs,
 * network and wifi sections. read runs each section builder through part. If the builder returns
 * an object, part adds it under its label; if it returns null, part skips it silently; if it
 * throws, part logs a warning and skips it. This way one failing probe never empties the whole
 * snapshot. The builders are independent and keep no state, and small public helpers turn raw
 * platform values into flags, names or null.
 */
package com.norsarex.health

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.view.Display
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the device can actually do — capabilities only. Each section is built
 * inside its own try and its absence means "unknown". NO identifiers anywhere
 * (no Settings.Secure.ANDROID_ID, no Wi-Fi MAC, no IMEI/serial).
 */
object DeviceScan {

    /** Full snapshot, null sections omitted. */
    fun read(context: Context): JSONObject {
        val out = JSONObject()
        out.part("storage") { storage() }
        out.part("cpu") { cpu() }
        out.part("display") { display(context) }
        out.part("codecs") { codecs() }
        out.part("network") { network(context) }
        out.part("wifi") { wifi(context) }
        return out
    }

    /**
     * A throwable in ONE section warns and drops just that key — the other
     * sections keep reporting. The null branch ("legitimately unknown")
     * stays warn-free.
     */
    private inline fun JSONObject.part(label: String, read: () -> JSONObject?) {
        // runCatching also covers the put call itself. The warning names only the exception class,
        // not its message.
        runCatching { read()?.let { put(label, it) } }
            .onFailure { Log.w(TAG, "$label unknown (${it.javaClass.simpleName})") }
    }

    private fun storage(): JSONObject {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Only total capacity is reported, not free space.
        return JSONObject().put("totalBytes", stat.totalBytes)
    }

    private fun cpu(): JSONObject {
        // SUPPORTED_ABIS is in the platform's preference order, so the first entry is the
        // preferred ABI.
        val abis = JSONArray().apply { Build.SUPPORTED_ABIS.forEach { put(it) } }
        return JSONObject()
            .put("cores", Runtime.getRuntime().availableProcessors())
            .put("abis", abis)
            .put("is64bit", Build.SUPPORTED_64_BIT_ABIS.isNotEmpty())
    }

    private fun display(context: Context): JSONObject? {
        // A missing display service or default display returns null, which part treats as unknown
        // without logging.
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return null
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return null
        // display.mode is the active mode, so width, height and refresh rate describe the current
        // output, which can be below the panel's maximum.
        val current = display.mode
        return JSONObject()
            .put("widthPx", current.physicalWidth)
            .put("heightPx", current.physicalHeight)
            // 2-decimal rounding: 60.0 not 59.999993.
            .put("refreshHz", Math.round(current.refreshRate * 100) / 100.0)
            // Largest supported mode size, starting from the current mode.
            .let { obj ->
                var maxW = current.physicalWidth
                var maxH = current.physicalHeight
                for (m in display.supportedModes) {
                    // Areas are compared as Long so that large modes cannot overflow Int. Strict >
                    // keeps the current mode when another mode has the same area. Example: current
                    // 1920x1080 (area 2,073,600) against a 3840x2160 mode (area 8,294,400) sets
                    // the maximum to 3840x2160.
                    if (m.physicalWidth.toLong() * m.physicalHeight > maxW.toLong() * maxH) {
                        maxW = m.physicalWidth; maxH = m.physicalHeight
                    }
                }
                obj.put("maxWidthPx", maxW).put("maxHeightPx", maxH)
            }
            .put("hdr", JSONArray().apply {
                // hdrCapabilities can be null. An unknown hdr-type constant
                // drops just that item via the null branch below; a failure
                // here keeps whatever was collected.
                runCatching {
                    display.hdrCapabilities?.supportedHdrTypes?.forEach { type ->
                        hdrName(type)?.let { put(it) }
                    }
                }
            })
    }

    /**
     * `MediaCodecInfo.isHardwareAccelerated` is API 29+. Pre-29 a codec
     * counts as hardware when its name doesn't look like a software codec
     * (see looksSoftware).
     */
    private fun codecs(): JSONObject {
        val out = JSONObject()
        val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        // Each flag starts false and only ever flips to true, so it ends as the OR over every
        // matching decoder. The scan does not stop at the first hardware decoder, so a later codec
        // can still supply uhd or tenBit.
        for ((key, mime) in VIDEO_TYPES) {
            var decoder = false
            var hardware = false
            var uhd = false
            var tenBit = false
            for (info in codecInfos) {
                // A codecInfo whose types can't be read is skipped rather
                // than dropping the section.
                val types = runCatching { info.supportedTypes }.getOrNull() ?: continue
                if (info.isEncoder) continue
                for (type in types) {
                    if (!type.equals(mime, ignoreCase = true)) continue
                    decoder = true
                    val hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        info.isHardwareAccelerated
                    } else {
                        !looksSoftware(info.name)
                    }
                    // A software match still counts as a decoder, but leaves hardware, uhd and
                    // tenBit untouched and stops checking this codec's types. The outer loop then
                    // moves on to the next codec.
                    if (!hw) break
                    hardware = true
                    // Detail queries are advisory — a failing query doesn't
                    // drop the whole section.
                    runCatching {
                        val caps = info.getCapabilitiesForType(mime)
                        val video = caps.videoCapabilities
                        // UHD means the codec's video capabilities accept either 3840x2160 or
                        // 4096x2160.
                        if (video != null &&
                            (video.isSizeSupported(3840, 2160) || video.isSizeSupported(4096, 2160))
                        ) {
                            uhd = true
                        }
                        // tenBit is set when any advertised profile for this MIME type is one that
                        // tenBitProfile accepts.
                        if (caps.profileLevels.any { tenBitProfile(mime, it.profile) }) {
                            decoder = true
                            tenBit = true
                        }
                    }
                    break
                }
            }
            // Every entry of VIDEO_TYPES always produces an object, so a key with all flags false
            // means no matching decoder was found.
            out.put(key, JSONObject()
                .put("decoder", decoder)
                .put("hardware", hardware)
                .put("uhd", uhd)
                .put("tenBit", tenBit))
        }
        return out
    }

    /**
     * Pairs an output key with a MIME type. The MIME type is matched case-insensitively against
     * each codec's supported types, and the key becomes the field name in the codecs section.
     */
    val VIDEO_TYPES = listOf(
        "avc" to "video/avc",
        "hevc" to "video/hevc",
        "vp9" to "video/x-vnd.on2.vp9",
        "av1" to "video/av01",
        "dolbyVision" to "video/dolby-vision",
    )

    /** Link speeds of 0 or less, or above 100 000 Mbps, mean unknown (null). */
    fun linkOf(mbps: Int?): Int? =
        if (mbps == null || mbps <= 0 || mbps > 100_000) null else mbps

    // MediaCodecInfo profile constants (HEVCProfileMain10HDR10 etc.).
    private const val HEVC_MAIN10 = 0x2
    private const val HEVC_MAIN10_HDR10 = 0x1000
    private const val HEVC_MAIN10_HDR10_PLUS = 0x2000
    private const val VP9_PROFILE2 = 0x4
    private const val VP9_PROFILE2_HDR = 0x1000
    private const val AV1_MAIN10 = 0x2
    private const val AV1_MAIN10_HDR10 = 0x1000

    /**
     * The profile is compared by exact equality, not as a bit mask, so only a value equal to one
     * of the listed constants matches. Any MIME type not listed, such as video/avc, is never
     * ten-bit.
     */
    fun tenBitProfile(mime: String, profile: Int): Boolean = when (mime) {
        "video/hevc" -> profile == HEVC_MAIN10 ||
            profile == HEVC_MAIN10_HDR10 ||
            profile == HEVC_MAIN10_HDR10_PLUS
        "video/x-vnd.on2.vp9" -> profile == VP9_PROFILE2 || profile == VP9_PROFILE2_HDR
        "video/av01" -> profile == AV1_MAIN10 || profile == AV1_MAIN10_HDR10
        "video/dolby-vision" -> true  // any Dolby Vision profile counts
        else -> false
    }

    /** Pre-API-29 hardware guess by codec name: known software-codec
     *  prefixes and software name markers. */
    fun looksSoftware(name: String): Boolean {
        // Lower-casing first makes every prefix and marker check case-insensitive:
        // OMX.Google.h264.decoder matches omx.google.
        val lower = name.lowercase()
        return lower.startsWith("omx.google.") ||
            lower.startsWith("c2.android.") ||
            lower.startsWith("omx.ffmpeg.") ||
            ".sw." in lower || lower.endsWith(".sw") ||
            "-sw." in lower || "software" in lower
    }

    @Suppress("DEPRECATION")
    private fun network(context: Context): JSONObject? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        // No active network reports type none, and an active network without readable capabilities
        // reports unknown. A missing ConnectivityManager instead returns null and drops the
        // section.
        val active = cm.activeNetwork ?: return JSONObject().put("type", "none")
        val caps = cm.getNetworkCapabilities(active) ?: return JSONObject().put("type", "unknown")
        // The order of branches sets precedence. A network carrying both Wi-Fi and VPN transports
        // reports wifi, with the vpn flag set separately. vpn becomes the type only when none of
        // the first three transports is present.
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        // Downstream only; the advertised figure is an estimate.
        val out = JSONObject()
            .put("type", type)
            .put("vpn", caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            .put("validated", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        caps.linkDownstreamBandwidthKbps.takeIf { it > 0 }?.let { out.put("downKbps", it) }
        return out
    }

    /** wifi.standard is API 30+: guarded, omitted pre-30. */
    private fun wifi(context: Context): JSONObject? {
        // NetworkCapabilities.transportInfo needs API 29, so on older devices the section is
        // omitted without a warning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        // Through linkOf, 866 is kept while 0 or 200,000 become null and are left out. If neither
        // field survives, the empty object becomes null and part omits the section.
        val info = caps.transportInfo as? WifiInfo ?: return null
        // rxLinkSpeedMbps: the receive side. linkOf drops bogus speed values.
        return JSONObject().also { out ->
            linkOf(info.rxLinkSpeedMbps)?.let { out.put("rxLinkMbps", it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A wifiStandard of 0 or less is treated as unknown and left out.
                info.wifiStandard.takeIf { it > 0 }?.let { out.put("standard", it) }
            }
        }.takeIf { it.length() > 0 }
    }

    /**
     * Maps platform HDR type constants to the names used in the hdr array. Any other value gives
     * null, which the caller skips.
     */
    fun hdrName(type: Int): String? = when (type) {
        Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "dolbyVision"
        Display.HdrCapabilities.HDR_TYPE_HDR10 -> "hdr10"
        Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "hdr10plus"
        Display.HdrCapabilities.HDR_TYPE_HLG -> "hlg"
        else -> null
    }

    private const val TAG = "SMC-DeviceScan"
}
