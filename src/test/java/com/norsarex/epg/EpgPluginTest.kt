/*
 * Calls the SmcEpg plugin methods through a real Capacitor bridge, as the web layer does, with
 * guides served by a JDK HttpServer on a random loopback port. fetchGuide stores a guide under a
 * key. rows, has and meta then read that stored guide, and drop removes one key or, when given no
 * key, every key. Each call is awaited, and its result or errorCode is asserted; each test gets a
 * fresh server and activity.
 */
package com.norsarex.epg

import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.norsarex.MainActivity
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The SmcEpg jobs, called the way the web layer calls them: through MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class EpgPluginTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var bridge: Bridge

    @Before
    fun start() {
        // Four pages: the plain guide, the same bytes gzipped, an HTML page, and a copy whose
        // dates are moved so that nothing falls between FROM and TO.
        val pages = mapOf(
            "/guide.xml" to GUIDE.toByteArray(),
            "/guide.xml.gz" to ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(GUIDE.toByteArray()) } }.toByteArray(),
            "/page.html" to "<!DOCTYPE html><html><body>Login</body></html>".toByteArray(),
            "/later.xml" to GUIDE.replace("202612", "202701").toByteArray(),
        )
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val page = pages[ex.requestURI.path]
            // Unknown paths get 404 with length -1, which tells HttpServer to send no body.
            ex.sendResponseHeaders(if (page == null) 404 else 200, page?.size?.toLong() ?: -1)
            page?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        // Port 0 above lets the system choose a free port; the chosen one is read back here.
        base = "http://127.0.0.1:${server.address.port}"
        bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Fails the test if the call has neither resolved nor rejected within 20 seconds.
     */
    private fun call(method: String, json: String): PluginCall =
        bridge.call("SmcEpg", method, JSObject(json)).also { assertTrue(it.await(20_000)) }

    private fun fetch(key: String, path: String, from: Long = FROM, to: Long = TO) =
        call("fetchGuide", """{"key":"$key","url":"$base$path","fromSec":$from,"toSec":$to}""")

    @Test
    fun fetchesAndReadsTheGuide() {
        for (path in listOf("/guide.xml", "/guide.xml.gz")) {
            // Plain and gzip input must give the same counts. The +0100 times give zoneOffsetMin
            // 60, and only 3 of the 4 programmes overlap FROM..TO, because Outside starts after
            // TO.
            val r = fetch("line1", path).result!!
            assertEquals(200, r.getInt("status"))
            assertEquals(2, r.getInt("channels"))
            assertEquals(3, r.getInt("programmes"))
            assertEquals(false, r.getBoolean("truncated"))
            assertEquals(60, r.getInt("zoneOffsetMin"))
        }
        // perChannel 1 keeps one programme per channel in the two-hour window. Each row is [start,
        // stop, title, desc] with entities decoded, and an unknown id gets an empty array.
        val rows = call("rows", """{"key":"line1","ids":["one","two","none"],"fromSec":$FROM,"toSec":${FROM + 7200},"perChannel":1}""")
            .result!!.getJSONObject("rows")
        assertEquals("""[[$FROM,${FROM + 3600},"News & Weather","Today's news."]]""", rows.getJSONArray("one").toString())
        assertEquals(1, rows.getJSONArray("two").length())
        assertEquals(0, rows.getJSONArray("none").length())
        // At FROM+4000, Film (FROM+3600 to FROM+7200) is on channel one, while Early on two ended
        // at FROM+1200.
        val has = call("has", """{"key":"line1","ids":["one","two"],"atSec":${FROM + 4000}}""").result!!
        assertEquals("""["one"]""", has.getJSONArray("ids").toString())
        val meta = call("meta", """{"key":"line1"}""").result!!
        // from and to equal the requested window, although Early starts 1800 s before FROM.
        assertEquals(FROM, meta.getLong("from"))
        assertEquals(TO, meta.getLong("to"))
        assertEquals(3, meta.getInt("programmes"))
        assertTrue(meta.getLong("fetchedAt") > 0)
        // A key that was never fetched gives an empty object, not an error.
        assertEquals("{}", call("meta", """{"key":"other"}""").result.toString())

        fetch("line2", "/guide.xml")
        call("drop", """{"key":"line1"}""")
        assertEquals("{}", call("meta", """{"key":"line1"}""").result.toString())
        assertEquals(2, call("meta", """{"key":"line2"}""").result!!.getInt("channels"))
        // drop with no key clears every stored guide, including line2.
        call("drop", "{}")
        assertEquals("{}", call("meta", """{"key":"line2"}""").result.toString())
    }

    @Test
    fun rejectsWithCodes() {
        // A blank key, a non-http scheme, a window with from equal to to, and rows with from after
        // to all reject as invalid.
        assertEquals("invalid", call("fetchGuide", """{"key":" ","url":"$base/guide.xml","fromSec":$FROM,"toSec":$TO}""").errorCode)
        assertEquals("invalid", call("fetchGuide", """{"key":"k","url":"ftp://127.0.0.1/guide.xml","fromSec":$FROM,"toSec":$TO}""").errorCode)
        assertEquals("invalid", fetch("k", "/guide.xml", FROM, FROM).errorCode)
        assertEquals("invalid", call("rows", """{"key":"k","fromSec":$TO,"toSec":$FROM}""").errorCode)
        // A 404 maps to http, and an HTML page maps to not_xmltv.
        assertEquals("http", fetch("k", "/missing.xml").errorCode)
        assertEquals("not_xmltv", fetch("k", "/page.html").errorCode)
        // A guide with nothing in the window keeps the previous one.
        fetch("k", "/guide.xml")
        val empty = fetch("k", "/later.xml")
        assertEquals("empty", empty.errorCode)
        assertEquals("guide has no programmes", empty.errorMessage)
        // The three programmes are still those from the earlier /guide.xml fetch.
        assertEquals(3, call("meta", """{"key":"k"}""").result!!.getInt("programmes"))
    }

    private companion object {
        const val FROM = 1797811200L // 2026-12-21 00:00 UTC
        const val TO = FROM + 86_400
        /**
         * Every time carries +0100, so News at 01:00 local starts exactly at FROM.
         */
        const val GUIDE = """<?xml version="1.0" encoding="UTF-8"?>
<tv>
  <programme channel="one" start="20261221010000 +0100" stop="20261221020000 +0100"><title>News &amp; Weather</title><desc>Today&apos;s news.</desc></programme>
  <programme channel="one" start="20261221020000 +0100" stop="20261221030000 +0100"><title>Film</title></programme>
  <programme channel="two" start="20261221003000 +0100" stop="20261221012000 +0100"><title>Early</title></programme>
  <programme channel="two" start="20261231000000 +0100" stop="20261231010000 +0100"><title>Outside</title></programme>
</tv>"""
    }
}
