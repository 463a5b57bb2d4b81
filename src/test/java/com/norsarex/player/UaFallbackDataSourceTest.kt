/*
 * Runs a local JDK HttpServer whose answer depends on the agent and the path. Requests from the
 * app's own agent get 403 and others get 200 with a fixed body, while anything under /gone/ gets
 * 404. The server records every request as path and agent in seen and echoes the agent in X-Agent.
 * The tests then read whole streams and compare seen, checking the fallback order, what
 * StreamAgent remembers per host and channel, and which response a failure reports.
 */
package com.norsarex.player

import android.net.Uri
import android.os.Build
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens streams through UaFallbackDataSource over a real DefaultHttpDataSource and a local server. */
@RunWith(RobolectricTestRunner::class)
class UaFallbackDataSourceTest {
    /**
     * 2048 bytes, so a short or reordered read shows up in the array comparison.
     */
    private val body = ByteArray(2048) { it.toByte() }
    /**
     * Synchronized because the handler adds entries on the server's thread while the test reads
     * them.
     */
    private val seen = Collections.synchronizedList(ArrayList<String>())
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val own = ex.requestHeaders.getFirst("User-Agent").orEmpty().startsWith(StreamAgent.PRODUCT + "/")
            val agent = if (own) "own" else "default"
            seen.add("${ex.requestURI.path} $agent")
            // Echoing the agent lets a test tell which attempt produced the response an exception
            // carries.
            ex.responseHeaders.add("X-Agent", agent)
            val status = when {
                ex.requestURI.path.startsWith("/gone/") -> 404
                own -> 403
                else -> 200
            }
            // Passing -1 sends no body; a 200 gives a Content-Length, which open then returns as
            // the length read loops to.
            ex.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
            if (status == 200) ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    private fun source(agent: StreamAgent) =
        UaFallbackDataSource(DefaultHttpDataSource.Factory().createDataSource(), agent)

    private fun read(agent: StreamAgent, url: String): ByteArray {
        val s = source(agent)
        try {
            val length = s.open(DataSpec(Uri.parse(url))).toInt()
            val out = ByteArray(length)
            var at = 0
            // Loops because read may return fewer bytes than asked; -1 before the full length
            // fails the test.
            while (at < length) at += s.read(out, at, length - at).also { if (it < 0) fail("short read") }
            return out
        } finally {
            s.close()
        }
    }

    @Test
    fun fallsBackOnceThenKeepsTheAgentThatWorked() {
        val agent = StreamAgent()
        assertArrayEquals(body, read(agent, "$base/live/ch1.ts"))
        // The own agent is tried first and refused, then the default agent succeeds.
        assertEquals(listOf("/live/ch1.ts own", "/live/ch1.ts default"), seen.toList())
        // The success is remembered for the host, so another channel there is already known to use
        // the default agent.
        assertEquals(StreamAgent.Agent.DEFAULT, agent.knownFor("$base/live/ch2.m3u8"))
        seen.clear()
        assertArrayEquals(body, read(agent, "$base/live/ch2.ts"))
        assertEquals(listOf("/live/ch2.ts default"), seen.toList())
    }

    @Test
    fun reportsTheFirstErrorAndRetriesAChannelOnce() {
        val agent = StreamAgent()
        try {
            read(agent, "$base/gone/ch3.ts")
            fail("opened a missing stream")
        } catch (e: HttpDataSource.InvalidResponseCodeException) {
            // Both agents got 404, and the exception reports the first response, the own agent's,
            // as X-Agent shows.
            assertEquals(404, e.responseCode)
            assertEquals(listOf("own"), e.headerFields.entries.single { it.key.equals("X-Agent", true) }.value)
        }
        assertEquals(2, seen.size)
        try {
            read(agent, "$base/gone/ch3.m3u8")
            fail("opened a missing stream")
        } catch (e: HttpDataSource.InvalidResponseCodeException) {
            assertEquals(404, e.responseCode)
        }
        // ch3.m3u8 shares ch3.ts's channel key, and that channel has already fallen back once, so
        // only the own agent is asked this time.
        assertEquals(listOf("/gone/ch3.ts own", "/gone/ch3.ts default", "/gone/ch3.m3u8 own"), seen.toList())
    }

    @Test
    fun sendsTheAppsAgentFirstOnlyToTheLinesHosts() {
        // The shared agent's string is built from 2.0.15, build 97 and the device's release and
        // model.
        assertEquals(StreamAgent.build("2.0.15", 97, Build.VERSION.RELEASE, Build.MODEL), SmcStreamAgent.userAgent)
        assertTrue(SmcStreamAgent.userAgent.startsWith("NorsaRexCenter/2.0.15 (b97; SMC; Android "))
        read(SmcStreamAgent.shared, "$base/live/ch9.ts")
        assertEquals(listOf("/live/ch9.ts default"), seen.toList())
        assertEquals(StreamAgent.Agent.DEFAULT, SmcStreamAgent.shared.usedFor("$base/live/ch9.ts"))
    }
}
