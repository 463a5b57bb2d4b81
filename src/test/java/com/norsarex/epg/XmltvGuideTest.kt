/*
 * Tests XmltvGuide's parts in isolation: time and offset parsing, entity decoding and text
 * cleaning, and the streaming sink. The sink reads XMLTV from an InputStream, filters programmes
 * by channel and time window, and hands each one to a callback. The sink helper turns every
 * emitted programme into "channel start-stop title|desc" in rows, so tests can compare exact
 * output and order.
 */
package com.norsarex.epg

import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmltvGuideTest {
    /**
     * Collects callback output across sink calls; a test that calls sink twice clears it in
     * between.
     */
    private val rows = ArrayList<String>()

    /**
     * Defaults to the whole time range, no channel filter (empty ids), a past window starting at
     * from, the standard byte cap and 100 programmes.
     */
    private fun sink(
        body: String, from: Long = 0, to: Long = Long.MAX_VALUE, ids: List<String> = emptyList(),
        pastIds: Set<String> = emptySet(), pastFrom: Long = from, maxBytes: Long = XmltvGuide.MAX_BYTES, maxProgrammes: Int = 100,
    ) = XmltvGuide.sink(ByteArrayInputStream(body.toByteArray()), from, to, ids, pastIds, pastFrom,
        { ch, s, e, t, d -> rows.add("$ch $s-$e $t|$d") }, maxBytes = maxBytes, maxProgrammes = maxProgrammes)

    /**
     * Leaves out the stop attribute when stop is null, so a test can check programmes that end at
     * the next start.
     */
    private fun prog(ch: String, start: String, stop: String? = null, title: String = "T") =
        """<programme channel="$ch" start="$start"${stop?.let { " stop=\"$it\"" } ?: ""}><title>$title</title></programme>"""

    private fun tv(vararg programmes: String) = "<tv>${programmes.joinToString("")}</tv>"

    @Test
    fun timesAndZones() {
        assertEquals(1797811200L, XmltvGuide.parseTime("20261221000000"))
        // An offset with a colon is accepted: 05:30 local at +05:30 is midnight UTC. A 12-digit
        // time with Z parses too.
        assertEquals(1797811200L, XmltvGuide.parseTime("20261221053000 +05:30"))
        assertEquals(1797811200L + 5 * 3600, XmltvGuide.parseTime("20261221000000 -0500"))
        assertEquals(1797811200L, XmltvGuide.parseTime("202612210000 Z"))
        assertEquals(951782400L, XmltvGuide.parseTime("20000229000000")) // leap day
        // A time that is too short, month 13 and a named zone all give null.
        assertNull(XmltvGuide.parseTime("2026122"))
        assertNull(XmltvGuide.parseTime("20261321000000"))
        assertNull(XmltvGuide.parseTime("20261221000000 CET"))
        // A three-digit offset and +1500 are rejected, while a bare "-1" counts as one hour west.
        assertNull(XmltvGuide.offsetSeconds("+530"))
        assertNull(XmltvGuide.offsetSeconds("+1500"))
        assertEquals(-3600L, XmltvGuide.offsetSeconds("-1"))
    }

    @Test
    fun cleansText() {
        // Decoding runs once, so &amp;lt; becomes &lt;, not <. Named, hex and decimal references
        // are all decoded.
        assertEquals("&lt; é — '", XmltvGuide.decodeEntities("&amp;lt; &eacute; &#x2014; &#39;"))
        // An unknown name, a bare ampersand and a lone surrogate code point are left as written.
        assertEquals("&bogus; & &#xD800;", XmltvGuide.decodeEntities("&bogus; & &#xD800;"))
        assertEquals("a b", XmltvGuide.cleanTitle("  a \t\n b "))
        assertEquals("l1\nl2", XmltvGuide.cleanDesc(" l1\r\nl2 "))
        // A title over TITLE_MAX is cut to exactly TITLE_MAX characters, ending in an ellipsis.
        val title = XmltvGuide.cleanTitle("x".repeat(400))
        assertEquals(XmltvGuide.TITLE_MAX, title.length)
        assertTrue(title.endsWith("…"))
        // Each emoji is a surrogate pair, so the cut must not leave a high surrogate just before
        // the final character.
        val emoji = "😀".repeat(150)
        assertFalse(Character.isHighSurrogate(XmltvGuide.cleanDesc(emoji).dropLast(1).last()))
    }

    @Test
    fun channelsWindowAndMissingStops() {
        // " A.1 " is trimmed and lowercased to match a.1, b is not in ids, and the programme whose
        // stop precedes its start is dropped. c's earlier programme starts at pastFrom and is kept
        // because c is in pastIds. from is one hour before midnight UTC, so the first a.1
        // programme (23:00 UTC) counts.
        val r = sink(
            tv(
                prog(" A.1 ", "20261221000000 +0100", "20261221010000 +0100"),
                prog("b", "20261221000000", "20261221010000"),
                prog("a.1", "20261221010000 +0100"),
                prog("a.1", "20261221030000 +0100", title = "last"),
                prog("a.1", "20261221030000", "20261221020000"),
                prog("c", "20261221000000", "20261221010000"),
                prog("c", "20261220000000", "20261220010000", title = "past"),
            ),
            from = 1797807600L, ids = listOf("a.1", "c"), pastIds = setOf("c"), pastFrom = 1797724800L,
        )
        assertEquals(
            listOf(
                "a.1 1797807600-1797811200 T|", "a.1 1797811200-1797818400 T|",
                // closed by the next start, even of a programme that is itself dropped
                "a.1 1797818400-1797822000 last|",
                "c 1797811200-1797814800 T|", "c 1797724800-1797728400 past|",
            ),
            rows,
        )
        assertEquals(2, r.channels)
        assertEquals(5, r.programmes)
        // The +0100 offsets in the file give 60, although some times carry no zone.
        assertEquals(60, r.zoneOffsetMin)
        assertFalse(r.truncated)
    }

    @Test
    fun ceilingsAndCutOffFiles() {
        // Five one-hour programmes on channel a, on days 20 to 24 of the same month.
        val body = tv(*Array(5) { prog("a", "2026122${it}000000", "2026122${it}010000") })
        val capped = sink(body, maxProgrammes = 2)
        assertTrue(capped.truncated)
        assertEquals(2, capped.programmes)
        rows.clear()
        // The byte cap ends ten bytes into the last <programme> tag, so four programmes are read
        // and the result is marked truncated instead of raising an error.
        val bytes = sink(body, maxBytes = body.lastIndexOf("<programme") + 10L)
        assertTrue(bytes.truncated)
        assertEquals(4, bytes.programmes)
        // An HTML page, plain text and an empty body all raise NotXmltv.
        for (bad in listOf("<html><body>x</body></html>", "oops", "")) {
            try {
                sink(bad)
                fail("accepted: $bad")
            } catch (_: XmltvGuide.NotXmltv) {
            }
        }
        try {
            // Dropping five characters removes "</tv>", so the document ends early and must raise
            // Truncated; returning from the catch is the only way to pass.
            sink(body.dropLast(5))
        } catch (_: XmltvGuide.Truncated) {
            return
        }
        fail("a cut-off file is Truncated")
    }
}
