/*
 * The live-channel start and refill rule that SteadyLoadControl hands over to. Pure: the caller
 * passes C.TIME_UNSET as unset.
 */
package com.norsarex.player

object LiveCushion {

    /** A live channel (not a rewind, not a film) that is rebuffering is resumed by the cushion alone. */
    fun ownsRefill(liveChannel: Boolean, rebuffering: Boolean): Boolean = liveChannel && rebuffering

    /**
     * Resume once the buffer holds the refill cushion scaled by the playback speed, never asking
     * for more than the target live offset when one is set, and at once when loading has stopped.
     */
    fun refillsNow(
        bufferedUs: Long, playbackSpeed: Float, rebufferMs: Int,
        targetLiveOffsetUs: Long, loading: Boolean, unset: Long,
    ): Boolean = holds(bufferedUs, (rebufferMs * 1000L * playbackSpeed).toLong(), targetLiveOffsetUs, loading, unset)

    /** The same test with the start cushion, or the refill cushion after a stall. */
    fun startsNow(
        bufferedUs: Long, rebuffering: Boolean, startMs: Int, rebufferMs: Int,
        targetLiveOffsetUs: Long, loading: Boolean, unset: Long,
    ): Boolean = holds(bufferedUs, (if (rebuffering) rebufferMs else startMs) * 1000L, targetLiveOffsetUs, loading, unset)

    private fun holds(bufferedUs: Long, cushionUs: Long, targetLiveOffsetUs: Long, loading: Boolean, unset: Long): Boolean {
        if (!loading) return true
        val need = if (targetLiveOffsetUs != unset) minOf(cushionUs, targetLiveOffsetUs) else cushionUs
        return bufferedUs >= need
    }
}
