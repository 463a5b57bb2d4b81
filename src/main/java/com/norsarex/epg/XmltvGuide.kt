/*
 * Downloads an XMLTV guide and streams its programmes to a callback without holding the whole file
 * in memory. fetchSink opens the URL, following redirects by hand, and arms a daemon timer that
 * drops the live connection at the deadline. It then hands the body to sink, which strips up to
 * two gzip layers and refuses bodies that don't open like XML. Under a pull parser it stacks
 * Capped, which enforces the byte ceiling and the clock, and EndWatch, which watches for the
 * closing tv tag. read and programme walk the elements, the cleaning helpers decode and shorten
 * text, and the private Sink class filters by channel and time window before calling emit.
 */
package com.norsarex.epg

import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/** Streams XMLTV guide data to a callback as it parses. */
object XmltvGuide {

    /**
     * Ceiling on uncompressed bytes read: the normal cap, and a smaller
     * alternative.
     */
    const val MAX_BYTES = 512L shl 20
    /**
     * Both are binary shifts: 512 shl 20 is 512 MiB and 256 shl 20 is 256 MiB of uncompressed
     * data.
     */
    const val MAX_BYTES_LOW = 256L shl 20

    /** Hard ceilings on what one <title>/<desc> keeps. */
    const val TITLE_MAX = 300
    /**
     * These caps apply after cleaning; text() first reads up to TEXT_READ_MAX characters, and
     * cut() then trims the result to these lengths, ellipsis included.
     */
    const val DESC_MAX = 200

    /**
     * fetchSink follows at most this many redirects; the next one after that fails with
     * HttpStatus.
     */
    private const val MAX_REDIRECTS = 5
    /**
     * Buffer size for both the BufferedInputStream layers and the GZIPInputStream inflater.
     */
    private const val BUF = 64 * 1024
    /**
     * Channel attributes that are longer than this, or blank, are treated as unwanted, so the
     * whole programme is skipped.
     */
    private const val MAX_ID = 200  // longest channel id accepted
    /**
     * XmlPull feature name; read() turns it on where the parser supports it and otherwise silently
     * stays strict.
     */
    private const val RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed"

    /** Stop of a programme that carries none. */
    private const val UNKNOWN = Long.MIN_VALUE

    /** Length given to a programme without a stop that no later programme closes. */
    private const val NO_STOP_LENGTH_SEC = 3600L

    /** Ceiling on <programme> elements parsed. */
    const val MAX_PROGRAMMES = 3_000_000

    /** Characters of one element's text kept while reading it. */
    private const val TEXT_READ_MAX = 8192

    /** A non-2xx answer, or a redirect that can't be followed. */
    class HttpStatus(val status: Int) : IOException("HTTP $status")

    /** The body is too large. */
    class TooLarge : IOException("too large")

    /** The file doesn't look like XMLTV — an HTML error page, for example. */
    class NotXmltv : IOException("not XMLTV")

    /** The feed ended mid-stream: a dropped connection or a cut-off file. */
    class Truncated : IOException("guide cut off")

    /** Result of [sink]: channels and programmes actually emitted. */
    class Sunk(val channels: Int, val programmes: Int, val zoneOffsetMin: Int?, val truncated: Boolean)

    /**
     * Fetches [url] over http(s), gunzips a gzip payload, validates the
     * body, and hands programmes inside [fromSec, toSec) to [emit] as
     * they parse.
     *
     * When repeated title or desc elements appear, the first value wins.
     */
    fun fetchSink(
        url: String,
        fromSec: Long,
        toSec: Long,
        channelIds: Collection<String>,
        pastIds: Set<String>,
        pastFromSec: Long,
        maxBytes: Long,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        deadlineAtMs: Long,
        emit: (channelId: String, startSec: Long, stopSec: Long, title: String, desc: String) -> Unit,
    ): Sunk {
        /**
         * A malformed URL fails here with MalformedURLException, before any timer or connection
         * exists.
         */
        val first = URL(url)
        if (first.protocol != "http" && first.protocol != "https") {
            throw IllegalArgumentException("http(s) only")
        }

        // At the deadline, mark it expired and drop the live connection.
        val current = AtomicReference<HttpURLConnection?>(null)
        /**
         * The flag is set only by the timer, so any later I/O failure can be reported as a
         * deadline timeout rather than as a socket error.
         */
        val guillotine = AtomicBoolean(false)
        /**
         * A daemon timer does not keep the JVM alive, and it is cancelled in the outer finally
         * whether the read succeeds or fails.
         */
        val watchdog = Timer("smc-guide-deadline", true)
        watchdog.schedule(object : TimerTask() {
            override fun run() {
                guillotine.set(true)
                // current always holds the newest connection, including one for a redirect hop, so
                // the disconnect reaches whatever is being read right now.
                runCatching { current.get()?.disconnect() }
            }
        }, (deadlineAtMs - System.currentTimeMillis()).coerceAtLeast(1))

        try {
            // open() stores every connection it creates in current before calling responseCode, so
            // the watchdog can interrupt a connect or a header read as well as the body.
            val conn = open(first, connectTimeoutMs, readTimeoutMs, current)
            try {
                val result = conn.inputStream.use {
                    // maxBytes caps the uncompressed bytes and deadlineAtMs is checked again on
                    // every read inside Capped, alongside the timer.
                    sink(it, fromSec, toSec, channelIds, pastIds, pastFromSec, emit, maxBytes = maxBytes, deadlineAtMs = deadlineAtMs)
                }
                // A parse can finish normally just after the timer fires; that result is discarded
                // so the caller never receives a read that raced the deadline.
                if (guillotine.get()) throw SocketTimeoutException("guide deadline")
                return result
            } finally {
                // The connection is released on both paths, including when sink throws NotXmltv or
                // Truncated.
                conn.disconnect()
            }
        } catch (t: IOException) {
            // Errors caused by the forced disconnect, such as a closed socket or a cut-off stream,
            // are all reported as one deadline timeout.
            if (guillotine.get()) throw SocketTimeoutException("guide deadline")
            throw t
        } finally {
            watchdog.cancel()
        }
    }

    /**
     * The byte-level pipe under [fetchSink]. Defaults reproduce a
     * production read.
     */
    fun sink(
        input: InputStream,
        fromSec: Long,
        toSec: Long,
        channelIds: Collection<String>,
        pastIds: Set<String>,
        pastFromSec: Long,
        emit: (channelId: String, startSec: Long, stopSec: Long, title: String, desc: String) -> Unit,
        newParser: () -> XmlPullParser = ::platformParser,
        maxBytes: Long = MAX_BYTES,
        maxProgrammes: Int = MAX_PROGRAMMES,
        deadlineAtMs: Long = Long.MAX_VALUE,
    ): Sunk {
        // The past limit is clamped so it is never later than fromSec; Sink can therefore treat
        // the range from..windowFrom as the earlier part of one window.
        val out = Sink(fromSec, toSec, channelIds, pastIds, minOf(pastFromSec, fromSec), emit)
        // unwrap must run first: the sniff below and the parser need the decompressed bytes, and
        // its BufferedInputStream supplies the mark/reset that the sniff relies on.
        val stream = unwrap(input)
        if (!looksLikeXml(stream)) throw NotXmltv()
        // Capped sits under EndWatch, so only bytes inside the cap can be seen as the closing tag.
        val capped = Capped(stream, maxBytes, deadlineAtMs)
        val watch = EndWatch(capped)
        val (tooMany, sawClose) = read(watch, newParser, maxProgrammes, out)
        // A cut-off file is an error unless the cap or the programme ceiling
        // ended things, or the closing tag was seen.
        if (!tooMany && !capped.hitCap && !(sawClose && watch.sawEnd)) throw Truncated()
        // finish() runs only when no exception was thrown, so programmes still waiting for a stop
        // are emitted only after a complete or capped read.
        out.finish()
        // truncated is true when either ceiling cut the read short, even though that case is not
        // thrown as an error.
        return Sunk(out.channelCount(), out.count, out.zoneOffsetMin, tooMany || capped.hitCap)
    }

    /** Opens [first], following up to [MAX_REDIRECTS] http(s) redirects by hand. */
    private fun open(
        first: URL,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        current: AtomicReference<HttpURLConnection?>,
    ): HttpURLConnection {
        // Each pass makes one request; a relative Location is resolved against the URL of the
        // previous hop.
        var url = first
        var hops = 0
        while (true) {
            // Connect and read are bounded per attempt.
            val conn = url.openConnection() as HttpURLConnection
            current.set(conn)
            conn.requestMethod = "GET"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            // Redirects are followed by hand so the hop count and the http(s)-only rule apply to
            // every hop.
            conn.instanceFollowRedirects = false
            conn.allowUserInteraction = false
            conn.setRequestProperty("Accept", "application/xml, text/xml, */*;q=0.8")
            // The response is not unzipped by the connection; unwrap() checks the body bytes for
            // the gzip magic whatever the headers say.
            conn.setRequestProperty("Accept-Encoding", "gzip")

            // A failure while reading the status still frees the connection before the exception
            // reaches fetchSink.
            val status = try { conn.responseCode } catch (t: IOException) { conn.disconnect(); throw t }
            // 304 is not a redirect to follow; it falls through with the other non-3xx codes,
            // fails the 2xx test and is thrown as HttpStatus(304).
            if (status !in 300..399 || status == 304) {
                if (status !in 200..299) {
                    conn.disconnect()
                    throw HttpStatus(status)
                }
                return conn
            }

            val loc = conn.getHeaderField("Location")
            conn.disconnect()
            // hops is incremented before the comparison, so the fifth redirect is followed and a
            // sixth throws.
            if (loc.isNullOrBlank() || ++hops > MAX_REDIRECTS) throw HttpStatus(status)
            // URL's constructor throws MalformedURLException, an IOException, so a bad Location is
            // reported with the redirect's status.
            val next = try { URL(url, loc) } catch (_: IOException) { throw HttpStatus(status) }
            // This blocks switching to a scheme such as file or ftp partway through the redirect
            // chain.
            if (next.protocol != "http" && next.protocol != "https") throw HttpStatus(status)
            url = next
        }
    }

    /** The default parser: the platform's, without namespaces. */
    private fun platformParser(): XmlPullParser {
        // Namespace awareness is off, so names such as tv and programme are matched exactly as
        // they appear, with no prefix handling.
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        return factory.newPullParser()
    }

    /**
     * Counts uncompressed bytes handed to the parser, and ends the stream
     * when [max] is reached. Also enforces [deadlineAtMs] on every read.
     */
    private class Capped(input: InputStream, private val max: Long, private val deadlineAtMs: Long) : FilterInputStream(input) {
        /**
         * count grows only by the bytes the wrapped stream really returned, never by the amount
         * requested.
         */
        private var count = 0L
        var hitCap = false
            private set

        private fun checkClock() {
            // The clock is read on every call, so a stalled reader that keeps getting small reads
            // still stops near the deadline without any help from the timer.
            if (System.currentTimeMillis() > deadlineAtMs) throw SocketTimeoutException("guide deadline")
        }

        private fun room(): Long {
            val left = max - count
            // hitCap is set only when a read finds no room left, not when the last permitted byte
            // is delivered. Example: max 100 with 90 counted and a 64-byte read returns at most 10
            // bytes; the next read sets hitCap and returns -1.
            if (left <= 0) hitCap = true
            return left
        }

        override fun read(): Int {
            checkClock()
            if (room() <= 0) return -1
            val b = super.read()
            if (b >= 0) count++
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            checkClock()
            val left = room()
            if (left <= 0) return -1
            // The request is shortened to the room left, so one read never crosses the cap.
            val n = super.read(b, off, minOf(len.toLong(), left).toInt())
            if (n > 0) count += n
            return n
        }

        override fun skip(n: Long): Long {
            checkClock()
            val left = room()
            // Once the cap is reached, skip reports 0 bytes skipped instead of -1, as
            // InputStream.skip requires.
            if (left <= 0) return 0
            val skipped = super.skip(minOf(n, left))
            if (skipped > 0) count += skipped
            return skipped
        }

        /**
         * Mark support is reported as absent, so no one can rewind over bytes that were already
         * counted.
         */
        override fun markSupported() = false
    }

    /**
     * Watches what the parser consumes for "</tv" followed by whitespace
     * or '>', ignoring case.
     */
    class EndWatch(input: InputStream) : FilterInputStream(input) {
        /**
         * state holds how much of the marker has matched: 0 none, 1 for '<', 2 for "</", 3 for
         * "</t" and 4 for "</tv".
         */
        private var state = 0
        private var seen = false
        private var first = true
        private var utf16 = false

        /** UTF-16 bytes can't be matched here, so a UTF-16 file always counts as ended. */
        val sawEnd get() = utf16 || seen

        private fun see(b: Int) {
            if (first) {
                first = false
                // Only the first byte is examined: a NUL or a byte that opens a UTF-16 BOM marks
                // the stream as UTF-16, and every later byte is still fed to the matcher.
                if (b == 0 || b == 0xFE || b == 0xFF) utf16 = true
            }
            state = when (state) {
                0 -> if (b == '<'.code) 1 else 0
                // A '<' at any partial state restarts the match rather than resetting to 0, so
                // "<</tv>" still matches.
                1 -> when (b) { '/'.code -> 2; '<'.code -> 1; else -> 0 }
                2 -> when (b) {
                    '<'.code -> 1
                    't'.code, 'T'.code -> 3
                    else -> 0
                }
                3 -> when (b) {
                    '<'.code -> 1
                    'v'.code, 'V'.code -> 4
                    else -> 0
                }
                // The real marker ends where a name cannot continue:
                // "</tvx>" is not it.
                else -> {
                    // Example: for "</tv>" the bytes reach state 4 and '>' sets seen; for "</tvx>"
                    // the 'x' sends the state back to 0 without setting seen.
                    if (b == ' '.code || b == '\n'.code || b == '\r'.code || b == '\t'.code || b == '>'.code) seen = true
                    if (b == '<'.code) 1 else 0
                }
            }
        }

        /**
         * Every byte the reader above pulls passes through see(), so a match means the parser
         * consumed those bytes.
         */
        override fun read(): Int = super.read().also { if (it >= 0) see(it) }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = super.read(b, off, len)
            // maxOf(n, 0) makes end of stream, where n is -1, scan nothing.
            for (i in off until off + maxOf(n, 0)) see(b[i].toInt() and 0xFF)
            return n
        }

        override fun skip(n: Long): Long {
            // Skipped bytes are not seen: forget the partial state.
            state = 0
            // A skip can hide a marker; the matcher then starts over after the skipped span.
            return super.skip(n)
        }

        override fun markSupported() = false
    }

    /**
     * Sniffs the gzip magic on the stream itself — never from Content-Type
     * or the URL suffix. Up to two gzip layers are unwrapped.
     */
    private fun unwrap(raw: InputStream): InputStream {
        // Buffering provides the mark/reset that startsWith() and looksLikeXml() need, whatever
        // the raw stream supports.
        var current: InputStream = BufferedInputStream(raw, BUF)
        repeat(2) {
            // The loop stops as soon as the next layer lacks the gzip magic, so plain XML passes
            // through with only the buffer added.
            if (!startsWith(current, 0x1f, 0x8b)) return current
            // Each layer gets its own buffer so the next magic check can mark and reset on the
            // inflated bytes.
            current = BufferedInputStream(gunzip(current), BUF)
        }
        return current
    }

    /** A gzip header that fails to decode is reported as [NotXmltv]. */
    private fun gunzip(s: InputStream): InputStream = try {
        // The GZIPInputStream constructor reads the gzip header at once, so a corrupt header fails
        // here and not during parsing.
        GZIPInputStream(s, BUF)
    } catch (_: ZipException) { throw NotXmltv() }

    private fun startsWith(s: InputStream, a: Int, b: Int): Boolean {
        // mark then reset leaves the two bytes in place for whoever reads next. A stream shorter
        // than two bytes gives -1 and is not gzip.
        s.mark(2)
        val b0 = s.read()
        val b1 = if (b0 < 0) -1 else s.read()
        s.reset()
        return b0 == a && b1 == b
    }

    /**
     * Absorbs a UTF-8 BOM / whitespace, then demands the first visible
     * character is `<`. XML has nothing before the root but a declaration —
     * never text — so a plain-text error page is refused outright.
     */
    private fun looksLikeXml(s: InputStream): Boolean {
        // Everything read during the sniff is returned by the reset in finally, so the parser
        // still sees the body from its first byte.
        s.mark(1024)
        return try {
            for (i in 0 until 1024) {
                val b = s.read()
                if (b < 0) return false
                // A UTF-16 file starts with its BOM or with a NUL byte —
                // that is the parser's business, not the sniff's.
                if (i == 0 && (b == 0xFE || b == 0xFF || b == 0)) return true
                // Each BOM byte value is skipped in any of the first three positions; their order
                // is not checked.
                if (i < 3 && (b == 0xEF || b == 0xBB || b == 0xBF)) continue  // UTF-8 BOM
                if (b == '\t'.code || b == '\n'.code || b == '\r'.code || b == ' '.code) continue
                return b == '<'.code
            }
            // A body of 1024 whitespace bytes is passed on; the parser then decides, and it fails
            // there with NotXmltv if no tag follows.
            true  // nothing but whitespace so far, not yet disproven
        } finally {
            s.reset()
        }
    }

    /**
     * Checks the root is <tv> and routes each <programme> to [sink]. The
     * parser gets the extra named entities, so `&mdash;` turns into the dash
     * instead of failing as an undefined entity.
     *
     * Returns (stopped by [maxProgrammes], saw the closing </tv>).
     */
    private fun read(input: InputStream, newParser: () -> XmlPullParser, maxProgrammes: Int, sink: Sink): Pair<Boolean, Boolean> {
        val p: XmlPullParser = newParser()
        // Relaxed mode lets a non-strict parser carry on past some faults that would otherwise end
        // the read.
        try { p.setFeature(RELAXED, true) } catch (_: Exception) { /* parser may not support it: strict is fine */ }
        try {
            // A null encoding lets the parser detect the charset from a BOM or from the XML
            // declaration.
            p.setInput(input, null)
            for ((name, value) in NAMED) {
                // The five XML built-ins are already known to every parser and are not redefined.
                if (name in XML_ENTITIES) continue
                // The first parser that rejects a definition ends the loop, so later names are not
                // tried against it.
                try { p.defineEntityReplacementText(name, value) } catch (_: Exception) { break }
            }

            while (true) {
                when (p.next()) {
                    // Reaching the end before any start tag means an empty or comment-only
                    // document.
                    XmlPullParser.END_DOCUMENT -> throw NotXmltv()
                    XmlPullParser.START_TAG -> break
                    // Text before the first tag means this is not XML.
                    XmlPullParser.TEXT -> if (!p.isWhitespace) throw NotXmltv()
                }
            }
            // The root is compared ignoring case, so TV is accepted too.
            if (!p.name.equals("tv", true)) throw NotXmltv()
        } catch (e: XmlPullParserException) {
            val t = e.detail
            // An IOException inside the parser, such as a timeout or a dropped socket, is passed
            // on as it is; any other syntax error in the prolog means this is not XMLTV.
            throw (if (t is IOException) t else NotXmltv())
        }

        var programmes = 0
        var sawClose = false
        try {
            // The first closing </tv> ends the read.
            while (true) {
                // Only programme elements are acted on, at any depth; everything else, channel
                // elements included, is passed over event by event.
                val event = p.next()
                if (event == XmlPullParser.END_DOCUMENT) break
                if (event != XmlPullParser.START_TAG) {
                    // depth 1 is the root level, so a nested element that happens to be named tv
                    // does not end the read.
                    if (event == XmlPullParser.END_TAG && p.depth == 1 && p.name.equals("tv", true)) { sawClose = true; break }
                    continue
                }
                when (p.name) {
                    "programme" -> {
                        // The count includes the element that exceeds the limit, and that one is
                        // not parsed. Example: with a limit of 3 the fourth programme stops the
                        // read and returns (true, false).
                        if (++programmes > maxProgrammes) return Pair(true, false)
                        programme(p, sink)
                    }
                }
            }
        } catch (e: XmlPullParserException) {
            val t = e.detail
            // Here too an I/O failure must propagate so fetchSink can turn it into a timeout or
            // report a dropped connection.
            if (t is IOException) throw t
            // A parse error after the root counts as an unclosed document.
        }
        // After a swallowed syntax error sawClose is still false, so sink() throws Truncated
        // unless a ceiling was hit.
        return Pair(false, sawClose)
    }

    private fun programme(p: XmlPullParser, out: Sink) {
        // skip() and the child loop below both use this depth to find the matching END_TAG of this
        // programme.
        val topDepth = p.depth  // we are on the <programme> start tag
        // want() returns the requested spelling of the id, so emit always receives the caller's
        // form and not the feed's.
        val channelId = p.getAttributeValue(null, "channel")?.let { out.want(it) }

        if (channelId == null) {
            skip(p, topDepth)
            return
        }

        val startAttr = p.getAttributeValue(null, "start")
        // The zone is noted before the time is parsed, so a programme that is later dropped can
        // still supply the guide's offset.
        out.noteZone(startAttr)
        val start = parseTime(startAttr)
        if (start == null) {
            skip(p, topDepth)
            return
        }
        val stop = parseTime(p.getAttributeValue(null, "stop"))
        // The pending programme for this channel is closed by any programme that has a readable
        // start, including one that is dropped just below.
        out.closeWaiting(channelId, start)

        // A stop equal to or before the start is treated as bad data and dropped, and it does not
        // become a pending row.
        if (stop != null && stop <= start) {
            skip(p, topDepth)
            return
        }
        // Starts at or after the window's end are skipped without reading children, which keeps
        // the text off the heap.
        if (start >= out.to) {
            skip(p, topDepth)
            return
        }

        var title: String? = null
        var desc: String? = null
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            if (event != XmlPullParser.START_TAG) {
                if (event == XmlPullParser.END_TAG && p.depth == topDepth) break
                continue
            }
            // Only direct children count; a title nested deeper inside another child is ignored.
            if (p.depth != topDepth + 1) continue
            when (p.name) {
                "title" -> if (title == null) title = text(p) else skip(p, p.depth)
                "desc" -> if (desc == null) desc = text(p) else skip(p, p.depth)
                // other children are passed over
            }
        }

        // A missing stop becomes the UNKNOWN sentinel, which Sink.add treats as a row still
        // waiting to be closed.
        out.add(channelId, start, stop ?: UNKNOWN, cleanTitle(title ?: ""), cleanDesc(desc ?: ""))
    }

    /** Text content of the current element, capped at [TEXT_READ_MAX] characters. */
    private fun text(p: XmlPullParser): String {
        // Called on the start tag, so this depth marks the end of the element itself; text from
        // nested elements is appended too.
        val topDepth = p.depth
        val sb = StringBuilder()
        while (true) {
            val event = p.next()
            when (event) {
                XmlPullParser.END_DOCUMENT -> return sb.toString()
                XmlPullParser.TEXT -> {
                    val t = p.text ?: continue
                    // Past the limit the remaining events are still read but dropped, so the
                    // parser stays in step with the document.
                    val room = TEXT_READ_MAX - sb.length
                    if (room > 0) sb.append(t, 0, minOf(t.length, room))
                }
                XmlPullParser.END_TAG -> if (p.depth == topDepth) return sb.toString()
            }
        }
    }

    /** Consumes events up to the END_TAG at [topDepth], or the end of the document. */
    private fun skip(p: XmlPullParser, topDepth: Int) {
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT) return
            // Called with the depth of the current start tag, this consumes that element and all
            // its children; at END_DOCUMENT it returns quietly.
            if (event == XmlPullParser.END_TAG && p.depth == topDepth) return
        }
    }

    // ── cleaning ────────────────────────────────────────────

    /** One line: whitespace runs collapse to a single space. */
    internal fun cleanTitle(raw: String): String = cut(collapseSpaces(decodeEntities(raw)), TITLE_MAX)

    /** Line breaks survive, normalized to \n. */
    internal fun cleanDesc(raw: String): String {
        // CRLF is replaced before lone CR, so a Windows line break becomes one \n and not two.
        val normalized = decodeEntities(raw).replace("\r\n", "\n").replace('\r', '\n')
        return cut(normalized.trim(), DESC_MAX)
    }

    private fun cut(s: String, max: Int): String {
        if (s.length <= max) return s
        // Leave room for the ellipsis; never split a surrogate pair.
        val keep = if (Character.isHighSurrogate(s[max - 2])) max - 2 else max - 1
        // trimEnd can make the result shorter than max, since trailing spaces before the cut are
        // removed.
        return s.substring(0, keep).trimEnd() + "…"
    }

    private fun collapseSpaces(s: String): String {
        val sb = StringBuilder(s.length)
        var space = false
        for (c in s) {
            // Leading whitespace is dropped because sb is still empty, and trailing whitespace is
            // dropped because no character follows it. Example: "  a \t b " becomes "a b".
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u00A0') {
                space = true
            } else {
                if (space && sb.isNotEmpty()) sb.append(' ')
                space = false
                sb.append(c)
            }
        }
        return sb.toString()
    }

    // ── entities ────────────────────────────────────────────

    /**
     * ONE pass that emits finished characters, so `&amp;lt;` decodes to
     * `&lt;` and not further to `<`.
     */
    internal fun decodeEntities(s: String): String {
        if ('&' !in s) return s
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '&') {
                // The search starts at i+2, so a name has at least one character; the check below
                // caps a name at nine characters.
                val semi = s.indexOf(';', i + 2)
                if (semi > 0 && semi - i <= 10) {
                    val decoded = entity(s.substring(i + 1, semi))
                    if (decoded != null) {
                        // The decoded text is appended and never rescanned, so "&amp;lt;" becomes
                        // "&" followed by the literal "lt;".
                        sb.append(decoded)
                        i = semi + 1
                        continue
                    }
                }
            }
            // An unknown name or one with no semicolon leaves the '&' as literal text and scanning
            // continues at the next character.
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    private fun entity(name: String): String? {
        if (name.startsWith("#")) {
            val cp = if (name.length > 1 && (name[1] == 'x' || name[1] == 'X')) {
                // "#x41" and "#X41" read hex 41, while "#65" reads decimal; a bare "#" or any
                // non-digit gives null and the text is kept as written.
                name.substring(2).toIntOrNull(16)
            } else {
                name.substring(1).toIntOrNull()
            } ?: return null
            // Out-of-range and surrogate code points are refused.
            if (cp <= 0 || cp > 0x10FFFF || cp in 0xD800..0xDFFF) return null
            // toChars gives two chars for a code point above U+FFFF, so supplementary characters
            // come out as a surrogate pair.
            return String(Character.toChars(cp))
        }
        return NAMED[name]
    }

    // ── time ────────────────────────────────────────────────

    /**
     * Digits `yyyymmddhhmmss` then an optional zone. Returns epoch seconds
     * in UTC, or null when the time can't be read.
     */
    internal fun parseTime(raw: String?): Long? {
        if (raw == null) return null
        val s = raw.trim()
        var i = 0
        // i becomes the length of the leading digit run, and the zone is whatever follows it.
        while (i < s.length && s[i] in '0'..'9') i++
        if (i < 8) return null

        fun num(from: Int, length: Int): Int =
            if (from + length <= i) s.substring(from, from + length).toInt() else 0

        val year = num(0, 4)
        val month = num(4, 2)
        val day = num(6, 2)
        val hour = num(8, 2)
        val minute = num(10, 2)
        val second = num(12, 2)

        // second may be 60 to allow a leap second; each field is checked on its own.
        if (month !in 1..12 || day !in 1..31 || hour > 23 || minute > 59 || second > 60) return null

        val offset = offsetSeconds(s.substring(i).trim()) ?: return null
        // Local time minus the offset east of UTC gives UTC. Example: 12:00 with "+0100" becomes
        // 11:00 UTC, and with "-0500" it becomes 17:00 UTC.
        return daysFromCivil(year, month, day) * 86_400L + hour * 3_600L + minute * 60L + second - offset
    }

    /**
     * Seconds a zone is east of UTC; null when the characters are not a
     * zone, so a bad time is a skipped programme, not a shifted one.
     */
    internal fun offsetSeconds(z: String): Long? {
        // A time with no zone is read as UTC.
        if (z.isEmpty()) return 0
        val up = z.uppercase()
        if (up == "Z" || up == "GMT" || up == "UTC") return 0
        val sign = when (z[0]) { '+' -> 1L; '-' -> -1L; else -> return null }

        // Colons are removed first, so "+05:30" and "+0530" both reach digits "0530".
        val digits = z.substring(1).replace(":", "")
        // The first two digits are hours, any rest are minutes.
        if (digits.isEmpty() || digits.length > 4 || digits.any { it !in '0'..'9' }) return null
        val hours = digits.take(2).toInt()
        val minutes = if (digits.length > 2) digits.substring(2).toInt() else 0
        // Example: "+0530" gives 5 h 30 min, 19800 s; "+530" reads hours as 53 and is refused;
        // "+5" reads as 5 hours.
        if (hours > 14 || minutes > 59) return null
        return sign * (hours * 3_600L + minutes * 60L)
    }

    /** Days since 1970-01-01 for a proleptic Gregorian date. */
    private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // Counting years from March puts the leap day at the end of the year, so the day-of-year
        // formula needs no leap test.
        val y = (if (month <= 2) year - 1 else year).toLong()
        // Floor division for negative years keeps era correct before year 0, and yoe then stays in
        // 0..399.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // 146097 is the number of days in a 400-year Gregorian cycle; the last constant moves day
        // 0 from the cycle's start to the Unix epoch.
        return era * 146097 + doe - 719_468
    }

    // ── accumulation ────────────────────────────────────────

    /**
     * Filters programmes and emits them without holding the file. A
     * programme without a stop waits until the same channel's next start
     * closes it, or gets [NO_STOP_LENGTH_SEC] at [finish].
     */
    private class Sink(
        private val windowFrom: Long,
        val to: Long,
        ids: Collection<String>,
        /** Channels whose rows ending before the window are still emitted. */
        private val pastIds: Set<String>,
        /** Earliest time a row may end after and still be emitted. */
        private val from: Long,
        private val emit: (String, Long, Long, String, String) -> Unit,
    ) {
        var count = 0
            private set
        private val seen = HashSet<String>()
        var zoneOffsetMin: Int? = null
            private set

        /**
         * An empty id list leaves both lookups null, and then every channel is accepted under its
         * own spelling.
         */
        private val exact: Set<String>? = if (ids.isEmpty()) null else HashSet(ids)
        private val lower: Map<String, String>? =
            if (ids.isEmpty()) null else HashMap<String, String>().also { m -> for (id in ids) m[id.trim().lowercase()] = id }
        private val waiting = HashMap<String, Pending>()

        /** Distinct channels emitted. */
        fun channelCount(): Int = seen.size

        /** The requested id for [channel], or null when it isn't wanted. */
        fun want(channel: String): String? {
            if (channel.isBlank() || channel.length > MAX_ID) return null
            val e = exact ?: return channel
            if (channel in e) return channel
            // The exact match is tried first; then the trimmed lowercase form maps the feed's
            // spelling back to the requested one, for example " Abc.1" matching a requested
            // "abc.1".
            return lower!![channel.trim().lowercase()]
        }

        /** The first readable non-zero offset wins. */
        fun noteZone(raw: String?) {
            // Once an offset has been set it is never changed; raw may hold a full start
            // attribute, whose leading digits are skipped below.
            if (zoneOffsetMin != null || raw == null) return
            val s = raw.trim()
            var i = 0
            while (i < s.length && s[i] in '0'..'9') i++
            offsetSeconds(s.substring(i).trim())?.let { off -> if (off != 0L) zoneOffsetMin = (off / 60).toInt() }
        }

        fun closeWaiting(channel: String, start: Long) {
            val open = waiting.remove(channel) ?: return
            // A next start that is not after the pending start drops the pending row without
            // emitting it.
            if (start > open.start) put(channel, open.start, start, open.title, open.desc)
        }

        fun add(channel: String, start: Long, stop: Long, title: String, desc: String) {
            if (stop == UNKNOWN) {
                // Only one row per channel can wait; closeWaiting runs earlier for the same start,
                // so the slot is empty when this stores into it.
                waiting[channel] = Pending(start, title, desc)
                return
            }
            put(channel, start, stop, title, desc)
        }

        fun finish() {
            // Rows still waiting at the end get a fixed one-hour length, so a channel's last
            // programme is still emitted.
            for ((channel, open) in waiting) put(channel, open.start, open.start + NO_STOP_LENGTH_SEC, open.title, open.desc)
            waiting.clear()
        }

        private fun put(channel: String, start: Long, stop: Long, title: String, desc: String) {
            // Half-open overlap with [from, to).
            if (stop > from && start < to) {
                // Rows ending before the window are kept only for pastIds.
                val live = stop > windowFrom || channel in pastIds
                if (!live) return
                emit(channel, start, stop, title, desc)
                count++
                seen.add(channel)
            }
        }

        private class Pending(val start: Long, val title: String, val desc: String)

    }

    /**
     * These replacements feed both the parser's entity definitions in read() and decodeEntities(),
     * which runs on text already parsed.
     */
    private val NAMED: Map<String, String> = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to " ", "hellip" to "…", "mdash" to "—", "ndash" to "–",
        "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“", "rdquo" to "”",
        "laquo" to "«", "raquo" to "»", "copy" to "©", "reg" to "®", "trade" to "™",
        "deg" to "°", "middot" to "·", "bull" to "•", "iexcl" to "¡", "iquest" to "¿",
        "aacute" to "á", "eacute" to "é", "iacute" to "í", "oacute" to "ó", "uacute" to "ú",
        "Aacute" to "Á", "Eacute" to "É", "Iacute" to "Í", "Oacute" to "Ó", "Uacute" to "Ú",
        "auml" to "ä", "euml" to "ë", "iuml" to "ï", "ouml" to "ö", "uuml" to "ü",
        "Auml" to "Ä", "Ouml" to "Ö", "Uuml" to "Ü", "szlig" to "ß",
        "ntilde" to "ñ", "Ntilde" to "Ñ", "ccedil" to "ç", "Ccedil" to "Ç",
    )
    /**
     * Names the parser already knows; read() skips them when defining entities.
     */
    private val XML_ENTITIES = setOf("amp", "lt", "gt", "quot", "apos")
}
