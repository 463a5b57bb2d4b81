/*
 * Provides a pure decision function for the pre-buffer gate. Callers poll isDone with timestamps
 * and buffer state, and keep flowAt updated through flowStart between polls. The standard and UHD
 * paths share the early exits, then differ in which clock caps the wait.
 */
package com.norsarex.player

/**
 * Decides when the pre-buffer gate before playback is done.
 */
object PreBufferRule {
    /** Buffer size that always ends the gate. */
    const val TARGET_MS = 25_000L



    /** Hard cap for the standard path, held for 10s, then playback starts. */
    const val MAX_WAIT_MS = 10_000L

    /** UHD buffer that ends the gate once FULL_MIN_MS has passed. */
    const val UHD_START_MS = 25_000L

    /** Mid-file UHD cap since load before starting anyway. */
    const val UHD_MID_FILE_CAP_MS = 55_000L

    /** HARD wall: give up waiting and start at whatever we have, no matter what. */
    const val UHD_MAX_WAIT_MS = 40_000L

    /** Mid-file (recovery/reconnect) cap before accepting the flowing buffer anyway. */
    const val MID_FILE_CAP_MS = 30_000L

    /** Buffer that is enough once the player is ready and no longer loading. */
    const val FULL_MIN_MS = 10_000L

    /**
     * True once the buffer is large enough, the player has settled, or the wait cap is reached.
     */
    fun isDone(
        midFile: Boolean, sinceLoadMs: Long, flowAt: Long, now: Long,
        bufferedMs: Long, ready: Boolean, loading: Boolean, ended: Boolean,
        uhd: Boolean = false,
    ): Boolean {
        // An ended stream or a 25s buffer ends the gate on every path.
        if (ended || bufferedMs >= TARGET_MS) return true
        // A settled player with at least 10s buffered also ends it, before any clock is checked.
        if (ready && !loading && bufferedMs >= FULL_MIN_MS) return true
        if (uhd) {
            // Mid-file waits count from when data started flowing.
            val elapsed = if (!midFile) sinceLoadMs else if (flowAt > 0) now - flowAt else 0L
            if (elapsed >= FULL_MIN_MS && bufferedMs >= UHD_START_MS) return true
            // Example: mid-file with flowAt 0 keeps elapsed at 0, so only the 55s since-load cap
            // below can end it.
            if (elapsed >= UHD_MAX_WAIT_MS) return true
            // A first-load UHD stream always ends here at 40s since load, through the check above.
            return midFile && sinceLoadMs >= UHD_MID_FILE_CAP_MS
        }
        // A standard first load ends purely at 10s since load.
        if (!midFile) return sinceLoadMs >= MAX_WAIT_MS
        // A standard mid-file load ends at 30s since load, or after 10s of flowing data. flowAt 0
        // means nothing has flowed yet.
        if (sinceLoadMs >= MID_FILE_CAP_MS) return true
        return flowAt > 0 && (now - flowAt) >= MAX_WAIT_MS
    }

    /**
     * For UHD only, the load control still wanting more also counts as loading. Example: uhd false
     * and an idle player give false even if the control wants more.
     */
    fun loadingFor(uhd: Boolean, playerLoading: Boolean, controlWantsMore: Boolean): Boolean = playerLoading || (uhd && controlWantsMore)

    /** Longest wait before playback starts regardless of the buffer. */
    fun maxWaitMs(uhd: Boolean): Long = if (uhd) UHD_MAX_WAIT_MS else MAX_WAIT_MS

    /** Marks when a mid-file buffer starts flowing; stays 0 until data arrives or the player is ready. */
    fun flowStart(flowAt: Long, now: Long, midFile: Boolean, bufferedMs: Long, ready: Boolean): Long =
        if (midFile && flowAt <= 0L) (if (bufferedMs > 0 || ready) now else 0L) else flowAt
}
