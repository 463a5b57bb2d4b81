/*
 * Extends DefaultLoadControl to tune buffering per stream. beginStream runs before each playback
 * to set the VOD and live flags and cushions. onTracksSelected then decides UHD, which raises the
 * byte target and the threshold for resuming after a stall. shouldContinueLoading records each
 * decision in loadingNow, which shouldStartPlayback and the LiveCushion checks read. The flags are
 * volatile so values written by beginStream are seen by the player's calls.
 */
package com.norsarex.player

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Its own LoadControl, so the boost rides the stock values instead of wiping them.
 *
 * UHD:   own byte budget and a larger buffer before resuming after a stall.
 * All:   keeps loading until the buffer reaches the floor.
 */
internal class SteadyLoadControl(
    minBufferMs: Int,
    maxBufferMs: Int,
    bufferForPlaybackMs: Int,
    bufferForPlaybackAfterRebufferMs: Int,
    targetBufferBytes: Int,
    floorMs: Int,
    /**
     * Raises the target only when it is larger than the stock value; a smaller UHD budget has no
     * effect.
     */
    val uhdBudgetBytes: Int,
) : DefaultLoadControl(
    DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
    minBufferMs,
    maxBufferMs,
    bufferForPlaybackMs,
    bufferForPlaybackAfterRebufferMs,
    targetBufferBytes,
    false,
    0,
    false,
) {
    /**
     * Converted to microseconds to compare with bufferedDurationUs. Example: 15000 ms becomes
     * 15,000,000 us.
     */
    private val floorUs = floorMs * 1000L
    // LIVE uses a different refill floor and pause goal from VOD.
    @Volatile private var vod = false
    @Volatile var liveStartMs = 0
        private set
    @Volatile var liveRebufferMs = 0
        private set
    /**
     * True only for live playback that is not a rewind, and only such playback takes the live
     * refill path.
     */
    @Volatile private var liveChannel = false
    /**
     * A UHD VOD needs 18s buffered before it resumes after a stall.
     */
    private val uhdRebufferUs = 18_000_000L

    /**
     * The byte target most recently returned by calculateTargetBufferBytes.
     */
    @Volatile var budgetBytes = 0
        private set
    @Volatile var uhd = false
        private set

    /**
     * Per-stream flags for the next playback.
     * rewind keeps a live source on HLS but still needs VOD stall behaviour.
     */
    fun beginStream(film: Boolean, liveStartMs: Int = 0, liveRebufferMs: Int = 0, rewind: Boolean = false) {
        vod = film
        liveChannel = !film && !rewind
        // Stays false until onTracksSelected sees the new formats.
        uhd = false
        // Films zero the cushions, so the live checks never use stale values.
        setLiveCushion(if (film) 0 else liveStartMs, if (film) 0 else liveRebufferMs)
    }

    /** Sets the live start and refill cushions, clamped to 0..30s. */
    fun setLiveCushion(startMs: Int, rebufferMs: Int) {
        // Example: 45000 becomes 30000, and -1 becomes 0.
        liveStartMs = startMs.coerceIn(0, 30_000)
        liveRebufferMs = rebufferMs.coerceIn(0, 30_000)
    }

    /**
     * Starts true, so the cushion checks treat a fresh stream as still loading until the first
     * decision.
     */
    @Volatile private var loadingNow = true

    /**
     * Whether the last loading decision asked for more data.
     */
    val wantsMore: Boolean
    get() = loadingNow

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>,
    ) {
        // UHD counts only for VOD; a live UHD track leaves it false.
        uhd = vod && trackSelections.any { sel ->
            val f = sel?.selectedFormat
            f != null && UhdBuffer.isUhd(f.width, f.height)
        }
        // New tracks reset loadingNow before any new loading decision is made.
        loadingNow = true
        // uhd is set before super runs, so any byte target computed inside super already sees it.
        super.onTracksSelected(parameters, trackGroups, trackSelections)
    }

    override fun calculateTargetBufferBytes(
        trackSelectionArray: Array<out ExoTrackSelection?>,
    ): Int {
        val base = super.calculateTargetBufferBytes(trackSelectionArray)
        // Example: a 20 MB base and a 60 MB budget give 60 MB with uhd. Without uhd, the stock
        // base stays.
        val budget = if (uhd && uhdBudgetBytes > base) uhdBudgetBytes else base
        budgetBytes = budget
        return budget
    }

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // Loading continues below the floor even when the stock rule says stop. Example: with a
        // 15s floor and 9s buffered, loading continues.
        loadingNow = super.shouldContinueLoading(parameters) ||
            parameters.bufferedDurationUs < floorUs
        return loadingNow
    }

    override fun shouldStartPlayback(
        parameters: LoadControl.Parameters,
    ): Boolean {
        // A rebuffering live channel resumes by the live cushion alone.
        if (LiveCushion.ownsRefill(liveChannel, parameters.rebuffering)) {
            // The stock thresholds are skipped entirely on this path.
            return LiveCushion.refillsNow(
                parameters.bufferedDurationUs, parameters.playbackSpeed,
                liveRebufferMs, parameters.targetLiveOffsetUs, loadingNow, C.TIME_UNSET,
            )
        }
        // All other cases must first pass the stock check.
        if (!super.shouldStartPlayback(parameters)) return false
        // Live playback, including a rewind, must also pass LiveCushion's start check.
        if (!vod) return LiveCushion.startsNow(
            parameters.bufferedDurationUs, parameters.rebuffering,
            liveStartMs, liveRebufferMs,
            parameters.targetLiveOffsetUs, loadingNow, C.TIME_UNSET,
        )
        // Only UHD VOD after a stall waits for more.
        if (!uhd || !parameters.rebuffering) return true
        // UHD resumes once the larger buffer is there or loading has stopped.
        return parameters.bufferedDurationUs >= uhdRebufferUs || !loadingNow
    }
}
