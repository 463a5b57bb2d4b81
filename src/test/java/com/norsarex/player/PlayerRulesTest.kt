/*
 * Pins the player's pure decision rules with plain values and no player. These are the pre-buffer
 * gate, the retry pacing of two server-failure rules, StreamAgent's User-Agent text, its host and
 * channel keys and its fallback order, and the line-host, UHD-size and live-cushion checks. Most
 * assertions sit on a boundary, so a case that flips means a threshold or a parsing rule has
 * moved.
 */
package com.norsarex.player

import com.norsarex.dvr.LineCreds
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerRulesTest {

    @Test
    fun preBufferGate() {
        // Fixes every isDone input except those a case names, so each assertion varies only one or
        // two of them; the eighth argument is always passed as false here.
        fun done(midFile: Boolean = false, since: Long = 0, flowAt: Long = 0, now: Long = 0, buffered: Long = 0,
                 ready: Boolean = false, loading: Boolean = true, uhd: Boolean = false) =
            PreBufferRule.isDone(midFile, since, flowAt, now, buffered, ready, loading, false, uhd)
        // A buffered amount of 25_000 passes on its own, with every other input at its default.
        assertTrue(done(buffered = 25_000))
        // A smaller buffer of 10_000 is enough only together with ready and not loading.
        assertTrue(done(buffered = 10_000, ready = true, loading = false))
        // Outside a file, the gate opens when since reaches 10_000 and not one unit earlier.
        assertFalse(done(since = 9_999))
        assertTrue(done(since = 10_000))
        // Mid-file the wait is longer: 29_999 fails while now minus flowAt is 4_900, but 10_100
        // minus 100 gives 10_000 and opens it even at 20_000.
        assertFalse(done(midFile = true, since = 29_999, flowAt = 100, now = 5_000))
        assertTrue(done(midFile = true, since = 20_000, flowAt = 100, now = 10_100))
        assertTrue(done(midFile = true, since = 30_000))
        // UHD moves the plain wait to 40_000 and refuses 24_000 buffered, while 25_000 buffered
        // still passes.
        assertFalse(done(uhd = true, since = 39_999, buffered = 24_000))
        assertTrue(done(uhd = true, since = 10_000, buffered = 25_000))
        assertTrue(done(uhd = true, since = 40_000))
        // With UHD and mid-file together, the boundary is 55_000.
        assertFalse(done(uhd = true, midFile = true, since = 54_999))
        assertTrue(done(uhd = true, midFile = true, since = 55_000))
        // Only UHD reports loading while the player has stopped but the control still wants more.
        assertTrue(PreBufferRule.loadingFor(uhd = true, playerLoading = false, controlWantsMore = true))
        assertFalse(PreBufferRule.loadingFor(uhd = false, playerLoading = false, controlWantsMore = true))
        // flowStart keeps 0 while nothing is buffered, takes the second argument (500) once one
        // unit is buffered, and keeps an already set start of 7.
        assertEquals(0L, PreBufferRule.flowStart(0, 500, midFile = true, bufferedMs = 0, ready = false))
        assertEquals(500L, PreBufferRule.flowStart(0, 500, midFile = true, bufferedMs = 1, ready = false))
        assertEquals(7L, PreBufferRule.flowStart(7, 500, midFile = true, bufferedMs = 1, ready = true))
    }

    @Test
    fun retryPacing() {
        assertTrue(LineLimitRule.skipLoaderRetry(live = true, httpStatus = 509, address = true))
        assertFalse(LineLimitRule.isLimit(null, true))
        assertFalse(LineLimitRule.isLimit(403, false))
        // Delays by attempt grow 2_000, 4_000, then stay at 6_000 from the third attempt on.
        assertEquals(listOf(2_000L, 4_000L, 6_000L, 6_000L), (1..4).map(LineLimitRule::retryDelayMs))
        // A false outcome resets the streak to 0 whatever it was.
        assertEquals(0, LineLimitRule.streak(3, false))
        // A streak of 3 still retries; the fourth makes it give up.
        assertFalse(LineLimitRule.givesUp(true, true, 3))
        assertTrue(LineLimitRule.givesUp(true, true, 4))
        assertTrue(RefusingServerRule.skipLoaderRetry(true, 500, true))
        assertFalse(RefusingServerRule.isRefusal(403, true))
        // Starting from attempt 0, delays double from 1_000 and stop at 15_000, where doubling
        // would give 16_000.
        assertEquals(listOf(1_000L, 1_000L, 2_000L, 4_000L, 8_000L, 15_000L), (0..5).map(RefusingServerRule::retryDelayMs))
    }

    @Test
    fun agentStringAndKeys() {
        // The parentheses around beta become a hyphen, the negative build number becomes b0 and
        // the tab becomes a space.
        assertEquals("NorsaRexCenter/1.2-beta (b0; SMC; Android 14; Box X)", StreamAgent.build("1.2 (beta)", -5, "14", "Box\tX"))
        // A null version gives 0, and an empty release or a model with no ASCII text gives
        // unknown.
        assertEquals("NorsaRexCenter/0 (b1; SMC; Android unknown; unknown)", StreamAgent.build(null, 1, "", "é"))
        // Overlong fields are clipped so the whole string stays at 106 characters.
        assertEquals(106, StreamAgent.build("v".repeat(99), Int.MAX_VALUE, "r".repeat(99), "m".repeat(99)).length)
        // Leading blanks go, the text is cut to 3 characters, and the trailing blank is dropped.
        assertEquals("ab", StreamAgent.clean("  ab c", 3))
        assertEquals("a b", StreamAgent.clean("(a);;b\n", 10))
        // A connection reset counts even when wrapped in a plain IOException, and so does an end
        // of stream.
        assertTrue(StreamAgent.droppedBeforeAnswer(IOException(SocketException("Connection reset"))))
        assertTrue(StreamAgent.droppedBeforeAnswer(EOFException()))
        // A closed socket, a reset caused by a failed connect and a timeout do not count as drops.
        assertFalse(StreamAgent.droppedBeforeAnswer(SocketException("Socket closed")))
        assertFalse(StreamAgent.droppedBeforeAnswer(SocketException("reset").initCause(ConnectException())))
        assertFalse(StreamAgent.droppedBeforeAnswer(SocketTimeoutException()))
        assertTrue(StreamAgent.droppedBeforeAnswer(StreamAgent.Dropped("x")))
        // The extension is matched without case, and the query and fragment are ignored, so the
        // .ts inside the query does not count.
        assertEquals("m3u8", StreamAgent.formatOf("http://h/a.M3U8?x=1.ts"))
        assertEquals("ts", StreamAgent.formatOf("http://h/a.ts#y"))
        assertNull(StreamAgent.formatOf("http://h/a.mp4"))
        // Scheme, port and letter case do not change the host key, which is 16 characters long.
        assertEquals(StreamAgent.hostKeyOf("http://Line.example/a"), StreamAgent.hostKeyOf("https://line.example:8080/b"))
        assertNull(StreamAgent.hostKeyOf("not a url"))
        assertEquals(16, StreamAgent.hostKeyOf("http://h/")!!.length)
        // Channel keys ignore the extension and the query but keep the port.
        assertEquals(StreamAgent.channelKeyOf("http://h/live/ch1.m3u8?t=1"), StreamAgent.channelKeyOf("http://h/live/ch1.ts"))
        assertNotEquals(StreamAgent.channelKeyOf("http://h/live/ch1.ts"), StreamAgent.channelKeyOf("http://h:80/live/ch1.ts"))
        // A dot in a directory name is not taken for an extension, so v1.2/live stays apart from
        // v1.
        assertNotEquals(StreamAgent.channelKeyOf("http://h/v1.2/live"), StreamAgent.channelKeyOf("http://h/v1"))
    }

    @Test
    fun agentFallbackRules() {
        val first = IOException("first")
        val coded = IOException("coded")
        // Only the coded exception reports a status, 403, so pick can be seen preferring it in
        // either order.
        val status: (IOException) -> Int? = { if (it === coded) 403 else null }
        assertSame(coded, StreamAgent.pick(first, coded, status))
        assertSame(coded, StreamAgent.pick(coded, first, status))
        val agent = StreamAgent()
        val tried = ArrayList<StreamAgent.Agent>()
        try {
            // With retryable giving false, a failure with the own agent ends the attempt and the
            // default agent is never tried.
            agent.open("http://h/live/1.ts", retryable = { false }) { tried.add(it); throw IOException("no") }
        } catch (_: IOException) {
        }
        assertEquals(listOf(StreamAgent.Agent.OWN), tried)
        // A string with no host goes straight to the default agent, and open returns the block's
        // result.
        assertEquals(StreamAgent.Agent.DEFAULT, agent.open("no host", { true }) { it })
        assertEquals(StreamAgent.Agent.DEFAULT, StreamAgent(ownFirst = { false }).open("http://h/x.ts", { true }) { it })
    }

    @Test
    fun linesHostsUhdFramesAndLiveCushion() {
        // The host must be vibez.tv or one of its subdomains, matched without case, and must come
        // from a URL with a scheme.
        assertTrue(LineCreds.isVibezHost("http://line.VIBEZ.tv/live/1.ts"))
        assertFalse(LineCreds.isVibezHost("http://vibezz.tv/live/1.ts"))
        assertFalse(LineCreds.isVibezHost("http://192.0.2.1/live/1.ts"))
        assertFalse(LineCreds.isVibezHost("line.vibez.tv"))
        // Either orientation counts, so the portrait 2160 by 3840 is UHD, while 1080p and a
        // negative size are not.
        assertTrue(UhdBuffer.isUhd(3840, 1600))
        assertTrue(UhdBuffer.isUhd(4096, 2160))
        assertTrue(UhdBuffer.isUhd(2160, 3840))
        assertFalse(UhdBuffer.isUhd(1920, 1080))
        assertFalse(UhdBuffer.isUhd(3840, -1))
        assertTrue(LiveCushion.ownsRefill(liveChannel = true, rebuffering = true))
        assertFalse(LiveCushion.ownsRefill(liveChannel = true, rebuffering = false))
        // Same value as media3's C.TIME_UNSET.
        val unset = Long.MIN_VALUE + 1
        // With the same later arguments, startsNow is false for 4_000_000 with a true flag, yet
        // true for 0 with a false flag.
        assertFalse(LiveCushion.startsNow(4_000_000, true, 0, 5_000, unset, true, unset))
        assertTrue(LiveCushion.startsNow(0, false, 0, 5_000, unset, true, unset))
        assertTrue(LiveCushion.startsNow(3_000_000, false, 8_000, 0, 3_000_000, true, unset))
        assertTrue(LiveCushion.refillsNow(0, 1f, 5_000, unset, false, unset))
        assertFalse(LiveCushion.refillsNow(5_000_000, 1.5f, 5_000, unset, true, unset))
    }
}
