/*
 * Drives SteadyLoadControl through media3's LoadControl callbacks under Robolectric. Each test
 * first selects one H.265 track of a chosen size, which sets the UHD state and the byte budget. It
 * then asks shouldContinueLoading or shouldStartPlayback at a chosen buffered duration.
 * beginStream sets the per-stream mode (film or live cushion) and must come before the selection
 * it should affect.
 */
package com.norsarex.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.FixedTrackSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SteadyLoadControlTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh control, already
     * prepared.
     */
    private val control = SteadyLoadControl(5_000, 10_000, 2_000, 5_000, C.LENGTH_UNSET, 15_000, UHD_BUDGET)
        .also { it.onPrepared(PlayerId.UNSET) }

    /**
     * Takes milliseconds and converts them to the microseconds media3 expects, so 12_000 becomes
     * 12_000_000; there is no live offset unless one is given, and playback position is 0 with
     * playWhenReady true.
     */
    private fun params(bufferedMs: Long, rebuffering: Boolean = false, speed: Float = 1f, liveOffsetMs: Long? = null) =
        LoadControl.Parameters(
            PlayerId.UNSET, Timeline.EMPTY, MediaSource.MediaPeriodId(Any()), 0, bufferedMs * 1000, speed,
            true, rebuffering, liveOffsetMs?.let { it * 1000 } ?: C.TIME_UNSET, C.TIME_UNSET,
        )

    /**
     * A single-track group with a fixed selection of index 0 makes the control see exactly this
     * format.
     */
    private fun select(width: Int, height: Int) {
        val format = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).setWidth(width).setHeight(height).build()
        val group = TrackGroup(format)
        control.onTracksSelected(params(0), TrackGroupArray(group), arrayOf<ExoTrackSelection?>(FixedTrackSelection(group, 0)))
    }

    @Test
    fun keepsLoadingBelowTheFloor() {
        select(1920, 1080)
        // Loading continues at 12_000 buffered and stops at 16_000.
        assertTrue(control.shouldContinueLoading(params(12_000)))
        assertFalse(control.shouldContinueLoading(params(16_000)))
        // Once loading is refused, the control no longer reports wanting more.
        assertFalse(control.wantsMore)
    }

    @Test
    fun uhdFilmRaisesTheByteTargetAndHoldsAfterAStall() {
        control.beginStream(film = true)
        select(1920, 1080)
        // A 1080p film is not UHD, its budget stays under the UHD one, and a stall resumes at
        // 6_000.
        assertFalse(control.uhd)
        assertTrue(control.budgetBytes < UHD_BUDGET)
        assertTrue(control.shouldStartPlayback(params(6_000, rebuffering = true)))

        select(3840, 2160)
        assertTrue(control.uhd)
        assertEquals(UHD_BUDGET, control.budgetBytes)
        // After a UHD stall, 10_000 is not enough but 18_000 is; a first start without rebuffering
        // still goes at 3_000.
        assertFalse(control.shouldStartPlayback(params(10_000, rebuffering = true)))
        assertTrue(control.shouldStartPlayback(params(18_000, rebuffering = true)))
        assertTrue(control.shouldStartPlayback(params(3_000)))

        control.beginStream(film = false)
        select(3840, 2160)
        assertFalse(control.uhd) // UHD counts for films only
    }

    @Test
    fun liveChannelStartsAndRefillsByItsCushion() {
        control.beginStream(film = false, liveStartMs = 8_000, liveRebufferMs = 4_000)
        select(1920, 1080)
        // The start cushion of 8_000 gates the first start, so 6_000 waits.
        assertFalse(control.shouldStartPlayback(params(6_000)))
        assertTrue(control.shouldStartPlayback(params(8_000)))
        // Rebuffering: the cushion alone decides, scaled by speed and capped by the live offset.
        assertFalse(control.shouldStartPlayback(params(3_000, rebuffering = true)))
        assertTrue(control.shouldStartPlayback(params(4_000, rebuffering = true)))
        // At speed 2 the 4_000 cushion counts double, so 8_000 would be needed and 6_000 fails.
        assertFalse(control.shouldStartPlayback(params(6_000, rebuffering = true, speed = 2f)))
        // A 2_000 live offset caps the 4_000 cushion, so 2_000 buffered resumes.
        assertTrue(control.shouldStartPlayback(params(2_000, rebuffering = true, liveOffsetMs = 2_000)))
        // Loading stopped: nothing more is coming, resume at once.
        assertFalse(control.shouldContinueLoading(params(20_000)))
        assertTrue(control.shouldStartPlayback(params(0, rebuffering = true)))

        // With rewind, a start cushion of 45_000 is held to 30_000, and a negative rebuffer
        // cushion becomes 0.
        control.beginStream(film = false, liveStartMs = 45_000, liveRebufferMs = -1, rewind = true)
        assertEquals(30_000, control.liveStartMs)
        assertEquals(0, control.liveRebufferMs)
    }

    private companion object {
        /**
         * 400 MiB, which is 419_430_400 bytes.
         */
        const val UHD_BUDGET = 400 * 1024 * 1024
    }
}
