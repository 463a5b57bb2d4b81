/*
 * Shows the player helpers at work with real Media3 classes and prints each result: opening a
 * stream through UaFallbackDataSource against a small local HTTP server that refuses the app's
 * agent, the buffer policy of SteadyLoadControl, and the retry and gate rules.
 * Run: mvn -q test -Dtest=PlayerExample
 */
package com.norsarex

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.FixedTrackSelection
import com.norsarex.player.LineLimitRule
import com.norsarex.player.PreBufferRule
import com.norsarex.player.RefusingServerRule
import com.norsarex.player.SmcStreamAgent
import com.norsarex.player.SteadyLoadControl
import com.norsarex.player.StreamAgent
import com.norsarex.player.UaFallbackDataSource
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Exercises the player helpers one section at a time, printing results instead of asserting them.
 * Section 1 sends real HTTP opens through UaFallbackDataSource to a throwaway server on a free
 * loopback port. That server picks its status from the path and the User-Agent it sees and logs
 * both, so the output shows every agent the data source tried. Section 2 drives SteadyLoadControl
 * the way a player would: prepare, begin a stream, report a selected video track, then ask its
 * start and load questions at chosen buffer levels. Section 3 calls the pure rules directly.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {

    @Test
    fun run() {
        println("1. open through UaFallbackDataSource")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val agent = ex.requestHeaders.getFirst("User-Agent").orEmpty()
            // Paths under /gone/ get 404 whatever the agent. Otherwise any agent beginning with
            // StreamAgent.PRODUCT gets 403 and anything else gets 200, so a /live open succeeds
            // only if the data source moves off the app's own agent.
            val status = if (ex.requestURI.path.startsWith("/gone/")) 404 else if (agent.startsWith(StreamAgent.PRODUCT)) 403 else 200
            println("   server: ${ex.requestURI.path} as \"$agent\" -> $status")
            // A 200 always carries a fixed 1316-byte length, so open returns a known length that
            // sizes the read buffer. The -1 sends error answers without a body.
            ex.sendResponseHeaders(status, if (status == 200) 1316 else -1)
            if (status == 200) ex.responseBody.write(ByteArray(1316) { 0x47 })
            ex.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val agent = StreamAgent()
        val other = StreamAgent() // a line whose host has no agent proven yet
        println("   app agent: ${SmcStreamAgent.userAgent}")
        for (path in listOf("/live/1.ts", "/live/2.ts", "/gone/3.ts", "/gone/3.m3u8")) {
            val a = if (path.startsWith("/gone/")) other else agent
            val source = UaFallbackDataSource(DefaultHttpDataSource.Factory().createDataSource(), a)
            try {
                val length = source.open(DataSpec(Uri.parse(base + path)))
                val buf = ByteArray(length.toInt())
                val read = source.read(buf, 0, buf.size)
                println("   $path: opened, $length bytes, read $read starting 0x${"%02x".format(buf[0])}; host known as ${a.knownFor(base + path)}")
            } catch (e: HttpDataSource.InvalidResponseCodeException) {
                println("   $path: refused with ${e.responseCode}")
            } finally {
                source.close()
            }
        }
        server.stop(0)

        println("2. buffer policy")
        // 400 shl 20 is 400 MiB, and C.LENGTH_UNSET leaves that position unset.
        val control = SteadyLoadControl(5_000, 10_000, 2_000, 5_000, C.LENGTH_UNSET, 15_000, 400 shl 20)
        control.onPrepared(PlayerId.UNSET)
        // Builds the state the player passes with each query: the buffered duration converted from
        // ms to µs, speed 1, playWhenReady true, and no target live offset, so LiveCushion
        // compares against the cushion alone.
        fun params(bufferedMs: Long, rebuffering: Boolean = false) = LoadControl.Parameters(
            PlayerId.UNSET, Timeline.EMPTY, MediaSource.MediaPeriodId(Any()), 0, bufferedMs * 1000, 1f, true, rebuffering, C.TIME_UNSET, C.TIME_UNSET)
        // Reports one H.265 track of the given size as selected. UhdBuffer.isUhd calls 1920x1080
        // not Ultra HD and 3840x2160 Ultra HD, so the two film lines show the byte target for each
        // case.
        fun select(w: Int, h: Int) {
            val group = TrackGroup(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).setWidth(w).setHeight(h).build())
            control.onTracksSelected(params(0), TrackGroupArray(group), arrayOf<ExoTrackSelection?>(FixedTrackSelection(group, 0)))
        }
        control.beginStream(film = true)
        select(1920, 1080)
        println("   HD film: byte target ${control.budgetBytes}, keeps loading at 12 s: ${control.shouldContinueLoading(params(12_000))}, at 16 s: ${control.shouldContinueLoading(params(16_000))}")
        select(3840, 2160)
        println("   UHD film: byte target ${control.budgetBytes}; after a stall resumes at 10 s: ${control.shouldStartPlayback(params(10_000, true))}, at 18 s: ${control.shouldStartPlayback(params(18_000, true))}")
        // LiveCushion compares with >=, so exactly 8 s meets the start cushion and exactly 4 s
        // meets the refill cushion, while 6 s and 3 s fall short.
        control.beginStream(film = false, liveStartMs = 8_000, liveRebufferMs = 4_000)
        select(1920, 1080)
        println("   live: starts at 6 s: ${control.shouldStartPlayback(params(6_000))}, at 8 s: ${control.shouldStartPlayback(params(8_000))}; refills at 3 s: ${control.shouldStartPlayback(params(3_000, true))}, at 4 s: ${control.shouldStartPlayback(params(4_000, true))}")

        println("3. rules")
        // The two calls differ only in the second argument, 9,000 against 10,000, so the pair
        // shows where the rule's edge lies.
        println("   pre-buffer done after 9 s / 10 s of a first load: ${PreBufferRule.isDone(false, 9_000, 0, 0, 5_000, false, true, false)} / ${PreBufferRule.isDone(false, 10_000, 0, 0, 5_000, false, true, false)}")
        // Mapping retryDelayMs over 1..4 and 1..6 prints the whole wait schedule, one entry per
        // attempt number.
        println("   line limit 403 on the address: ${LineLimitRule.isLimit(403, true)}, waits ${(1..4).map(LineLimitRule::retryDelayMs)}, gives up at 4: ${LineLimitRule.givesUp(true, true, 4)}")
        println("   refusing server 500: ${RefusingServerRule.isRefusal(500, true)}, waits ${(1..6).map(RefusingServerRule::retryDelayMs)}")
        println("   agent ${StreamAgent.build("1.2 beta", 7, "14", "Box (X)")}, clean ${StreamAgent.clean("  a;b  ", 10)}")
        println("   format ${StreamAgent.formatOf("$base/live/1.m3u8?x")}, host key ${StreamAgent.hostKeyOf(base)}, channel key ${StreamAgent.channelKeyOf("$base/live/1.ts")}")
    }
}
