package com.norsarex.dvr

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets

/**
 * Loopback HTTP server that streams a recording stored on the network share to the player.
 *
 *  - **Loopback only** — bound to `127.0.0.1`; unreachable off the device.
 *  - **Read-only** — `GET`/`HEAD` only; never writes to the share.
 *  - **Scoped to recordings** — the token-secured path is mapped to a recording name by
 *    [target], which returns `null` for anything that isn't a recording.
 *
 * The token is a `SecureRandom` 128-bit value, fixed for the process lifetime.
 */
object NetPlayServer {

    private const val TAG = "SmcNetPlay"

    /** Bounds concurrent open connections (and SMB handles). Tiny: each open recording holds one. */
    private const val MAX_CLIENTS = 8

    /** Upper bound on the request head, so a hostile client can't grow it forever. */
    private const val MAX_HEAD = 16 * 1024

    /**
     * Upper bound on receiving the whole request head. Enforced as a fixed deadline in
     * [readHead], so a client that trickles an invalid stream can't keep resetting the limit and
     * pin a [MAX_CLIENTS] slot forever; on expiry the connection is closed.
     */
    const val HEAD_DEADLINE_MS: Long = 10_000L

    /**
     * Stall bound on the response. Once the socket write buffer is full, a client that stopped
     * reading leaves our `write()` blocked with **no idle timeout**, holding an SMB file and a pool
     * slot. Progress is measured on the wrapped output stream and the socket is closed by [watchdog]
     * once no bytes have moved for this long, so the blocked `write` unblocks.
     *
     * It is a *stall* timeout, not a transfer-speed floor: [ProgressOutputStream] advances on every
     * successful write, so a slow-but-advancing client is never killed — only one that writes nothing
     * for the whole window.
     */
    private const val WRITE_IDLE_MS: Long = 30_000L

    /** Single daemon thread shared by every connection's write-stall check. */
    private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "smc-net-play-watch").apply { isDaemon = true }
    }

    private val lock = Any()

    @Volatile
    private var server: ServerSocket? = null

    /** 32-char lowercase-hex capability token (16 random bytes). Fixed for the process lifetime. */
    private val token: String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private val pool = ThreadPoolExecutor(
        0, MAX_CLIENTS, 30L, TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { r -> Thread(r, "smc-net-play").apply { isDaemon = true } },
    )

    /**
     * The `http://127.0.0.1:<port>/net/<token>/<urlencoded file>` URL for [name], starting the
     * server if needed.
     */
    fun url(ctx: Context, name: String): String {
        val port = ensureStarted(ctx)
        return "http://127.0.0.1:$port/net/$token/${LineCreds.encodeUriComponent(name)}"
    }

    /**
     * Start the loopback server if it is not already running, and return its port. Idempotent.
     * Throws on bind failure.
     */
    private fun ensureStarted(ctx: Context): Int = synchronized(lock) {
        server?.takeIf { !it.isClosed }?.let { return it.localPort }
        val app = ctx.applicationContext
        val ss = ServerSocket(0, 16, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
        server = ss
        Thread({ accept(app, ss) }, "smc-net-play-accept").apply { isDaemon = true }.start()
        ss.localPort
    }

    private fun accept(app: Context, ss: ServerSocket) {
        while (!ss.isClosed) {
            val s = try { ss.accept() } catch (_: IOException) { break }
            try {
                pool.execute { serve(app, s) }
            } catch (_: RejectedExecutionException) {
                try { s.close() } catch (_: IOException) {}
            }
        }
        synchronized(lock) { if (server === ss) server = null }
    }

    // ---- request scoping & auth (pure, no socket) -----------------------------------------------

    /** Maps a request path to the recording name it targets, or `null` if it should be refused. */
    fun target(path: String, token: String): String? {
        val p = path.substringBefore('?').substringBefore('#')
        if (!p.startsWith("/net/")) return null
        val rest = p.substring(5)
        val slash = rest.indexOf('/')
        if (slash <= 0) return null
        val tok = rest.substring(0, slash)
        if (!constantTimeEquals(tok, token)) return null
        val file = rest.substring(slash + 1)
        if (file.isEmpty() || file.contains('/')) return null   // flat namespace; also blocks traversal
        val name = percentDecode(file) ?: return null
        // Final scope check: only ever serve a recording, whatever the request asks for.
        return name.takeIf(NetPathGuard::isRecordingName)
    }

    private fun constantTimeEquals(a: String, b: String): Boolean = MessageDigest.isEqual(
        a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8),
    )

    /**
     * Percent-decode a single URL path segment. Returns `null` on malformed input rather than
     * guessing — a request we cannot parse is a request we do not serve.
     */
    fun percentDecode(s: String): String? {
        val out = ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            when (val c = s[i]) {
                '%' -> {
                    if (i + 2 >= s.length) return null
                    val hi = Character.digit(s[i + 1], 16)
                    val lo = Character.digit(s[i + 2], 16)
                    if (hi < 0 || lo < 0) return null
                    out.write((hi shl 4) or lo)
                    i += 3
                }
                else -> { out.write(c.toString().toByteArray(Charsets.UTF_8)); i++ }
            }
        }
        return try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out.toByteArray())).toString()
        } catch (_: Throwable) { null }
    }

    // ---- per-connection handling (socket + SMB) -------------------------------------------------

    private fun serve(app: Context, s: Socket) {
        val progress = AtomicLong(System.currentTimeMillis())
        val watch = watchdog.scheduleWithFixedDelay({
            if (System.currentTimeMillis() - progress.get() > WRITE_IDLE_MS) {
                try { s.close() } catch (_: IOException) {}
            }
        }, 5, 5, TimeUnit.SECONDS)
        try {
            s.tcpNoDelay = true
            val inp = BufferedInputStream(s.getInputStream(), 2048)
            val out = BufferedOutputStream(ProgressOutputStream(s.getOutputStream(), progress), 65536)

            // Drain the request head up to a single fixed deadline (see HEAD_DEADLINE_MS). A
            // claimed Content-Length is ignored — GET/HEAD never carry a body we read.
            val head = readHead(inp, System.currentTimeMillis() + HEAD_DEADLINE_MS,
                { System.currentTimeMillis() }) { ms -> s.soTimeout = ms }
            if (head == null) { s.close(); return }   // closed mid-head or deadline passed before any response

            // Receiving the head is progress; the write-stall clock (WRITE_IDLE_MS) measures from here.
            progress.set(System.currentTimeMillis())
            val lines = head.split("\r\n")
            val parts = lines.first().split(' ')
            if (parts.size < 3) { status(out, 400, "Bad Request"); s.close(); return }
            val method = parts[0]
            val headers = HashMap<String, String>()
            for (line in lines.drop(1)) {
                val colon = line.indexOf(':')
                if (colon > 0) headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] =
                    line.substring(colon + 1).trim()
            }
            if (method != "GET" && method != "HEAD") {
                status(out, 405, "Method Not Allowed", "Allow: GET, HEAD\r\n"); s.close(); return
            }
            val name = target(parts[1], token)
            if (name == null) { status(out, 404, "Not Found"); s.close(); return }

            // Headers are "sent" only once we know the real range, which needs the open. Latch that.
            var headersSent = false
            try {
                NetShare.withShare(app) { share ->
                    val file = NetShare.openRead(share, name)
                    try {
                        val size = NetShare.sizeOf(file)
                        val result = HttpRange.parse(headers["range"], size)
                        if (result is HttpRange.Result.Unsatisfiable) {
                            status(out, 416, "Range Not Satisfiable", "Content-Range: bytes */$size\r\n")
                            headersSent = true
                            return@withShare
                        }
                        val (offset, length) = when (result) {
                            is HttpRange.Result.Part -> result.start to result.length
                            HttpRange.Result.Full -> 0L to size
                        }
                        val resp = StringBuilder()
                        if (result is HttpRange.Result.Part) {
                            resp.append("HTTP/1.1 206 Partial Content\r\n")
                            resp.append("Content-Range: bytes ${result.start}-${result.end}/$size\r\n")
                        } else {
                            resp.append("HTTP/1.1 200 OK\r\n")
                        }
                        resp.append("Content-Type: video/mp2t\r\n")
                            .append("Content-Length: $length\r\n")
                            .append("Accept-Ranges: bytes\r\n")
                            .append("Cache-Control: no-store\r\n")
                            .append("Connection: close\r\n\r\n")
                        try { out.write(resp.toString().toByteArray(Charsets.US_ASCII)) }
                        catch (_: IOException) { throw ClientGone() }
                        headersSent = true
                        if (method == "HEAD") {
                            try { out.flush() } catch (_: IOException) { throw ClientGone() }
                            return@withShare
                        }

                        // Stream the range in share.readChunk blocks, advancing the file offset
                        // ourselves. A failed socket write means the client went away (ClientGone);
                        // a failed share read ends the response early (Aborted).
                        val chunk = share.readChunk
                        val buf = ByteArray(chunk)
                        var remaining = length
                        var pos = offset
                        while (remaining > 0) {
                            val want = minOf(chunk.toLong(), remaining).toInt()
                            val read = try { file.read(buf, pos, 0, want) } catch (_: Throwable) { throw Aborted() }
                            if (read <= 0) break
                            try { out.write(buf, 0, read) } catch (_: IOException) { throw ClientGone() }
                            pos += read
                            remaining -= read
                        }
                        try { out.flush() } catch (_: IOException) { throw ClientGone() }
                    } finally {
                        // Release the handle without waiting; a failure is swallowed so it can never
                        // mask or replace the real outcome above.
                        try { file.closeNoWait() } catch (_: Throwable) {}
                    }
                }
            } catch (_: ClientGone) {
                // Client disconnected; nothing to report back to a socket that is already gone.
            } catch (_: Aborted) {
                // Share read failed after headers were sent; the response just ends early.
            } catch (t: Throwable) {
                if (!headersSent) {
                    if (NetErrors.isNotFound(t)) status(out, 404, "Not Found")
                    else {
                        Log.w(TAG, "Network recording not readable (${t.javaClass.simpleName})")
                        status(out, 503, "Service Unavailable")
                    }
                }
            }
        } catch (_: IOException) {
            // Socket-level failure; nothing further to write.
        } catch (t: Throwable) {
            // Unexpected — log the type only (never addresses/credentials) and drop.
            Log.w(TAG, "Playback request failed (${t.javaClass.simpleName})")
        } finally {
            watch.cancel(false)
            try { s.close() } catch (_: IOException) {}
        }
    }

    /** Signals a client that disappeared mid-transfer; caught in [serve] to stop without a status write. */
    private class ClientGone : RuntimeException()

    /** Signals that reading the recording failed after headers were sent. */
    private class Aborted : RuntimeException()

    /**
     * Advances [progress] on every successful socket write. Lets [watchdog] tell a client that is
     * still draining slowly apart from one that has stopped reading and wedged the streaming loop.
     */
    private class ProgressOutputStream(
        private val out: OutputStream,
        private val progress: AtomicLong,
    ) : OutputStream() {
        override fun write(b: Int) { out.write(b); progress.set(System.currentTimeMillis()) }
        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len); progress.set(System.currentTimeMillis())
        }
        override fun flush() { out.flush(); progress.set(System.currentTimeMillis()) }
        override fun close() = out.close()
    }

    private fun clientWrite(block: () -> Unit) {
        try { block() } catch (_: IOException) { throw ClientGone() }
    }

    private fun status(out: OutputStream, code: Int, text: String, extra: String = "") {
        try {
            out.write(("HTTP/1.1 $code $text\r\n${extra}Content-Length: 0\r\nConnection: close\r\n\r\n")
                .toByteArray(Charsets.US_ASCII))
            out.flush()
        } catch (_: IOException) { /* nothing to report */ }
    }

    /**
     * Reads the request head until the fixed [deadline]. Returns the head (without the trailing
     * CRLFCRLF), or `null` if the client closes or stalls first, or sends [MAX_HEAD] bytes without
     * finishing the head.
     *
     * Because the deadline is fixed rather than reset per read, a client that trickles the head one
     * byte at a time cannot hold a [MAX_CLIENTS] slot past it.
     *
     * [now] and [setTimeout] supply the clock and the read timeout. Production callers use
     * [System.currentTimeMillis] and `Socket.setSoTimeout`; the latter is what bounds a blocking
     * `read()` so a truly stalled client unblocks when `deadline` lapses.
     */
    fun readHead(
        input: InputStream,
        deadline: Long,
        now: () -> Long,
        setTimeout: (Int) -> Unit,
    ): String? {
        val head = ByteArrayOutputStream(512)
        val terminator = "\r\n\r\n".toByteArray(Charsets.US_ASCII)
        var matched = 0
        while (head.size() < MAX_HEAD) {
            val remaining = deadline - now()
            if (remaining <= 0) return null
            setTimeout(remaining.coerceIn(1, Int.MAX_VALUE.toLong()).toInt())
            val b = try { input.read() } catch (_: SocketTimeoutException) { return null }
            if (b < 0) return null
            head.write(b)
            val byte = b.toByte()
            matched = when {
                byte == terminator[matched] -> matched + 1
                byte == terminator[0] -> 1
                else -> 0
            }
            if (matched == terminator.size) {
                val s = head.toString("ISO-8859-1")
                return s.substring(0, s.length - terminator.size)
            }
        }
        return null
    }
}
