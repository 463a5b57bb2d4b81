/*
 * Gives the app access to one SMB disk share through the smbj library. open dials, authenticates
 * and connects the share, handing each step's leftovers to a background closer when a later step
 * fails. One NetConn is cached under cacheLock: shared() hands it out with a raised user count,
 * release() lowers it and books an idle check, and closeIfIdle() or the next shared() call retires
 * it after IDLE_MS unused. withShare wraps this with one retry on a lost connection. test builds
 * its own one-off connection, and the file primitives take any NetConn and resolve names through
 * NetConn.path.
 */
package com.norsarex.dvr

import android.content.Context
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileStandardInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.protocol.commons.EnumWithValue
import com.hierynomus.protocol.commons.socket.ProxySocketFactory
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.auth.NtlmAuthenticator
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.security.SecureRandom
import java.util.EnumSet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * SMB access: a cached shared connection, plus the file primitives (mkdir, write at offset, open for read, rename,
 * list) the rest of the app reaches the share through.
 */
object NetShare {

    /**
     * The threads are daemons, so queued closes never keep the process alive. A cached pool starts
     * another thread when every existing one is busy, so one slow close never holds up the next.
     */
    private val closer = Executors.newCachedThreadPool { Thread(it, "smc-net-close").apply { isDaemon = true } }

    /** Milliseconds until an idle connection may be closed: null while in use, 0 when already due. */
    fun idleCloseIn(users: Int, lastUsed: Long, now: Long): Long? {
        // Any active user means there is nothing to schedule; release() books a fresh check once
        // the count falls back to zero.
        if (users > 0) return null
        val idle = now - lastUsed
        // With IDLE_MS 120000, lastUsed 10000 and now 50000, idle is 40000 and the result is
        // 80000; with now 130000, idle is 120000 and the result is 0.
        return if (idle >= IDLE_MS) 0L else IDLE_MS - idle
    }

    /** Closes on a background thread, never on the caller's thread. */
    fun closeLater(c: NetConn, force: Boolean) { runCatching { closer.execute { c.close(force) } } }

    /**
     * The inner runCatching swallows a failing teardown block and the outer one swallows a
     * rejected submission, so cleanup never throws into the caller.
     */
    private fun closeLater(block: () -> Unit) {
        runCatching { closer.execute { runCatching(block) } }
    }

    /**
     * A new config is built for every open. Signing is offered but not demanded, data is not
     * encrypted, the connect timeout bounds the socket dial and the I/O timeout bounds each
     * request.
     */
    fun config(): SmbConfig = SmbConfig.builder()
        .withSecurityProvider(SmbSecurity())
        .withAuthenticators(listOf(NtlmAuthenticator.Factory()))
        .withSigningEnabled(true)
        .withSigningRequired(false)
        .withEncryptData(false)
        .withDfsEnabled(false) // one share, no DFS referrals
        .withSocketFactory(ProxySocketFactory(CONNECT_TIMEOUT_MS))
        .withTimeout(IO_TIMEOUT_S, TimeUnit.SECONDS)
        .build()

    /** Dial + authenticate + open the share. Each failure names its stage; nothing is orphaned on a failed step. */
    fun open(f: NetFolder, password: String?): NetConn {
        // Every open uses its own SMBClient, so no client state is shared between connections.
        val connection = try {
            SMBClient(config()).connect(f.host, f.port)
        } catch (e: Throwable) {
            throw NetFailure(NetErrors.reason(e, NetStage.CONNECT), e)
        }
        val session = try {
            // An empty user means an anonymous login; a null password becomes an empty char array
            // and an empty domain is passed as null.
            val auth = if (f.user.isEmpty()) AuthenticationContext.anonymous()
            else AuthenticationContext(f.user, (password ?: "").toCharArray(), f.domain.ifEmpty { null })
            connection.authenticate(auth)
        } catch (e: Throwable) {
            // Only the connection exists at this stage, so only it is torn down, forced.
            closeLater { connection.close(true) }
            throw NetFailure(NetErrors.reason(e, NetStage.AUTH), e)
        }
        val share = try {
            // The NetFailure thrown for a non-disk share is caught just below and rethrown
            // unchanged, after the session and connection are queued for closing.
            when (val connected = session.connectShare(f.share)) {
                is DiskShare -> connected
                else -> throw NetFailure(NetReason.NO_SHARE) // a printer/IPC$ name, not disk storage
            }
        } catch (e: Throwable) {
            closeLater {
                try {
                    // The session closes first; the finally still closes the connection if the
                    // session close throws.
                    session.close()
                } finally {
                    connection.close(true)
                }
            }
            throw if (e is NetFailure) e else NetFailure(NetErrors.reason(e, NetStage.SHARE), e)
        }
        // The caller owns the returned connection and must close it, directly or through
        // closeLater.
        return NetConn(f, connection, session, share)
    }

    /** Create the configured folder one path segment at a time, joined with backslashes. */
    fun ensureFolder(c: NetConn) {
        try {
            var built = ""
            // For a folder of "rec/tv/" the segments are "rec" and "tv", giving the paths "rec"
            // and then "rec\tv". An empty folder yields no segments and creates nothing.
            for (segment in c.folder.folder.split('/').filter { it.isNotEmpty() }) {
                built = if (built.isEmpty()) segment else "$built\\$segment"
                if (!folderThere(c, built)) {
                    try {
                        c.share.mkdir(built)
                    } catch (e: SMBApiException) {
                        // loser of a race with another client creating the folder: the end state is what we wanted
                        if (!NetErrors.isNameTaken(e)) throw e
                    }
                }
            }
        } catch (e: Throwable) {
            // Failures not already typed as NetFailure are tagged with the FOLDER stage.
            throw if (e is NetFailure) e else NetFailure(NetErrors.reason(e, NetStage.FOLDER), e)
        }
    }

    /** Free space available to the caller, else the whole share's free space; and the total. */
    fun space(c: NetConn): Pair<Long, Long> {
        val info = c.share.shareInformation
        // A zero or negative caller figure falls back to the share-wide free space.
        val free = info.callerFreeSpace.takeIf { it > 0 } ?: info.freeSpace
        return free to info.totalSpace
    }

    /**
     * Connect, create the folder chain, write and delete a probe file, read space. Never raises; the connection is
     * closed in the background afterwards.
     */
    fun test(f: NetFolder, password: String?): TestResult {
        // Kept outside the try so the catch can still close a connection opened before the
        // failure.
        var conn: NetConn? = null
        val result = try {
            conn = open(f, password)
            ensureFolder(conn)
            try {
                probe(conn)
            } catch (e: Throwable) {
                throw NetFailure(NetErrors.reason(e, NetStage.WRITE), e)
            }
            // A failed space query gives 0 to 0, which TestResult and isShareFull both read as
            // unknown.
            val (free, total) = runCatching { space(conn) }.getOrDefault(0L to 0L) // space is advisory
            NetStatus.record(f.key, true, free, total)
            TestResult(true, null, free, total)
        } catch (e: Throwable) {
            try {
                // The finally queues the close before the failure result is returned. conn stays
                // null when open itself failed, and open has already cleaned up in that case.
                return TestResult(false, reason = NetErrors.reason(e, NetStage.WRITE))
            } finally {
                // force the teardown when the peer is already gone
                conn?.let { closeLater(it, NetErrors.isConnectionLost(e)) }
            }
        }
        // Reached only on success, so the close is graceful.
        conn?.let { closeLater(it, false) }
        return result
    }

    private val random = SecureRandom()
    private val PROBE = "Snow Media Center write test\n".toByteArray(Charsets.US_ASCII) // recognisable leftover if the delete never lands

    /** Proves the write path works: a hidden probe file with real content, deleted on close. Throws. */
    private fun probe(c: NetConn) {
        // A random 64-bit hex suffix keeps concurrent probes from clashing, since FILE_CREATE
        // fails on an existing name.
        val name = ".smc-probe-${java.lang.Long.toHexString(random.nextLong())}.tmp"
        // DELETE access is requested because deleteOnClose needs it. Read-only sharing lets others
        // see the file while writes to it stay exclusive.
        val file: File = c.share.openFile(
            c.path(name),
            EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_HIDDEN),
            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_CREATE, // never reuse an existing file
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
        )
        try {
            file.write(PROBE, 0) // real content, not just a zero-length entry
        } finally {
            // Marking deletion is wrapped so that close always runs; the delete takes effect when
            // the handle closes.
            runCatching { file.deleteOnClose() }
            file.close()
        }
    }

    // ── The shared connection
    private val cacheLock = Any()
    /**
     * Both cached and idleCheck are read and written only while cacheLock is held.
     */
    private var cached: NetConn? = null
    private var idleCheck: ScheduledFuture<*>? = null
    /**
     * A single thread runs every closeIfIdle, so idle checks never overlap.
     */
    private val idleTimer = Executors.newSingleThreadScheduledExecutor { Thread(it, "smc-net-idle").apply { isDaemon = true } }

    /** The configured folder's connection, dialled on demand and handed out with its user count raised. */
    private fun shared(ctx: Context): NetConn = synchronized(cacheLock) {
        // With no folder configured there is nothing to dial, so this fails with the reason
        // "error".
        val f = NetFolderStore.read(ctx) ?: throw NetFailure(NetReason.ERROR)
        val current = cached
        // an unused connection idle past IDLE_MS is replaced here too, not only by the idle timer
        val overdue = current != null && current.users.get() == 0 &&
            System.currentTimeMillis() - current.lastUsed >= IDLE_MS
        // Reuse requires the same folder key, a live connection and no overdue idle period. The
        // use time and user count are raised inside the lock.
        if (current != null && current.folder.key == f.key && current.alive && !overdue) {
            current.lastUsed = System.currentTimeMillis()
            current.users.incrementAndGet()
            current
        } else {
            // The cache is cleared before dialling, so a failed open leaves it empty with the old
            // connection already queued for closing.
            cached = null
            current?.let {
                closeLater(it, !it.alive || overdue) // only a healthy, non-overdue connection closes gracefully
            }
            // The dial runs while cacheLock is held, so concurrent callers wait for it instead of
            // opening a second connection.
            open(f, NetFolderStore.password(ctx)).also {
                it.users.incrementAndGet() // count before publishing, so it is never seen unused
                cached = it
            }
        }
    }

    private fun bookIdleClose(delayMs: Long) {
        // Replaces any pending check. If scheduling is rejected, idleCheck stays null and no check
        // is pending.
        idleCheck?.cancel(false) // called under cacheLock
        idleCheck = runCatching { idleTimer.schedule({ closeIfIdle() }, delayMs, TimeUnit.MILLISECONDS) }.getOrNull()
    }

    /** Close the cached connection when it is idle long enough, or re-book the check for the remaining time. */
    private fun closeIfIdle() {
        // The connection is captured here and closed after the lock is released.
        var dead: NetConn? = null
        synchronized(cacheLock) {
            idleCheck = null
            val c = cached ?: return
            // A null result means the connection is in use, so nothing is booked. A remaining
            // delay, for example 80000 ms, re-books the check for exactly that time.
            idleCloseIn(c.users.get(), c.lastUsed, System.currentTimeMillis())?.let { delay ->
                if (delay == 0L) {
                    cached = null
                    dead = c
                } else {
                    bookIdleClose(delay)
                }
            }
        }
        dead?.let { closeLater(it, true) }
    }

    /**
     * The identity check evicts only this connection; another thread may already have cached a
     * replacement. The close is forced either way.
     */
    private fun drop(c: NetConn) {
        synchronized(cacheLock) { if (cached === c) cached = null }
        closeLater(c, true)
    }

    /** Forget the cached connection so the next use dials from the current settings. */
    fun invalidate() {
        // Taken and cleared in one locked step, so two callers can never both close the same
        // connection.
        val toClose = synchronized(cacheLock) { cached.also { cached = null } }
        toClose?.let { closeLater(it, !it.alive) } // force only when already dead
    }

    private fun release(conn: NetConn) {
        // The time is stamped before the count falls, so the idle period starts at release.
        conn.lastUsed = System.currentTimeMillis()
        if (conn.users.decrementAndGet() == 0) {
            // Only the connection still in the cache gets an idle close; an evicted one has
            // already been queued for closing.
            synchronized(cacheLock) { if (cached === conn) bookIdleClose(IDLE_MS) }
        }
    }

    /**
     * Run [block] against the shared connection. A dropped connection is evicted and the block runs once more on a
     * fresh one (callers must be idempotent, so that one retry is safe); a second drop propagates.
     */
    fun <T> withShare(ctx: Context, block: (NetConn) -> T): T {
        var retried = false
        while (true) {
            // Each pass takes a counted connection, and the finally releases it on every path,
            // including a successful return.
            val conn = shared(ctx)
            try {
                return block(conn)
            } catch (e: Throwable) {
                // Other errors pass through without retry or eviction.
                if (!NetErrors.isConnectionLost(e)) throw e
                // The broken connection is dropped before the finally releases it, so release
                // finds it no longer cached and books nothing.
                drop(conn) // evict only the session that broke
                if (retried) throw e
                retried = true
            } finally {
                release(conn)
            }
        }
    }

    // ── File primitives: all paths go through NetConn.path
    data class RemoteFile(val name: String, val bytes: Long, val modifiedMs: Long)

    fun listRecordings(c: NetConn): List<RemoteFile> {
        val entries = try {
            // The server filters on "*.ts"; a missing folder yields an empty list rather than an
            // error.
            c.share.list(c.path(), "*.ts")
        } catch (e: SMBApiException) {
            if (NetErrors.isNotFound(e)) return emptyList() // the configured folder does not exist yet
            throw e
        }
        /**
         * Directories and names rejected by NetPathGuard are removed. The size comes from
         * end-of-file and the time is converted to epoch milliseconds.
         */
        return entries
            .filter { !EnumWithValue.EnumUtils.isSet(it.fileAttributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY) }
            .filter { NetPathGuard.isRecordingName(it.fileName) }
            .map { RemoteFile(it.fileName, it.endOfFile, it.lastWriteTime.toEpochMillis()) }
    }

    /** First [name], then "name (2).ts", "name (3).ts", …: free on the server and not in [alsoTaken] (case-insensitive). */
    fun uniqueName(c: NetConn, name: String, alsoTaken: Set<String> = emptySet()): String {
        // The ".ts" suffix is stripped only when present: "show.ts" gives candidates "show
        // (2).ts", "show (3).ts". A name without the suffix keeps its full text as the stem.
        val stem = name.removeSuffix(".ts")
        var candidate = name
        var n = 2 // name is #1: the first clash is already #2
        while (n < 1000) {
            // Names in alsoTaken are skipped even when absent on the server, compared without
            // regard to case.
            if (alsoTaken.none { it.equals(candidate, ignoreCase = true) } && !fileThere(c, c.path(candidate))) return candidate
            candidate = "$stem ($n).ts" // Windows-style
            n++
        }
        return candidate
    }

    /** Create an empty file; fails if the name already exists. */
    fun createNew(c: NetConn, name: String) {
        // FILE_CREATE makes an existing name an error. Closing at once leaves a zero-length file.
        val f = c.share.openFile(
            c.path(name),
            EnumSet.of(AccessMask.GENERIC_WRITE),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_CREATE,
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
        )
        f.close()
    }

    /** Write one local file into an existing remote file, starting at [offset]. */
    fun writeAt(c: NetConn, name: String, offset: Long, local: java.io.File) {
        // Full sharing lets other handles, such as open readers, use the file during the write.
        val f = c.share.openFile(
            c.path(name),
            EnumSet.of(AccessMask.GENERIC_WRITE),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN, // open-or-fail: never create the file here
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
        )
        try {
            local.inputStream().use { input ->
                val buf = ByteArray(1 shl 20)
                var pos = offset
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n == 0) continue // a zero-length read would write an empty SMB frame
                    f.write(buf, pos, 0, n)
                    pos += n
                }
            }
        } catch (e: Throwable) {
            // The handle is closed before the error is rethrown.
            f.close()
            throw e
        }
        runCatching { f.close() } // a failed close after a complete write is ignored
    }

    /**
     * The caller owns the returned handle and must close it.
     */
    fun openRead(c: NetConn, name: String): File = c.share.openFile(
        c.path(name),
        EnumSet.of(AccessMask.GENERIC_READ),
        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
        SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN,
        EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
    )

    /** The size an open [File] reports for itself. */
    fun sizeOf(f: File): Long = f.getFileInformation(FileStandardInformation::class.java).endOfFile

    fun exists(c: NetConn, name: String): Boolean = fileThere(c, c.path(name))

    /** STATUS_NO_SUCH_FILE is an answer here; anything else is a failure. */
    private fun missing(e: SMBApiException) = e.status == NtStatus.STATUS_NO_SUCH_FILE

    /**
     * A no-such-file status means the path is absent; any other server error propagates.
     */
    private fun fileThere(c: NetConn, path: String): Boolean = try {
        c.share.fileExists(path)
    } catch (e: SMBApiException) {
        if (missing(e)) false else throw e
    }

    private fun folderThere(c: NetConn, path: String): Boolean = try {
        c.share.folderExists(path)
    } catch (e: SMBApiException) {
        if (missing(e)) false else throw e
    }

    /** Server-side rename of [from] to [to]; fails if [to] already exists. */
    fun rename(c: NetConn, from: String, to: String) {
        // DELETE access is what a rename requires on the opened handle.
        val f = c.share.openFile(
            c.path(from),
            EnumSet.of(AccessMask.DELETE, AccessMask.FILE_READ_ATTRIBUTES),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
        )
        try {
            // Passing false refuses to replace an existing target, so a taken name fails.
            f.rename(c.path(to), false)
        } finally {
            f.close()
        }
    }

    /**
     * The name is resolved through NetConn.path like every other primitive.
     */
    fun remove(c: NetConn, name: String) = c.share.rm(c.path(name))

    /** Minimum free space on the configured share. */
    const val SHARE_MIN_FREE_BYTES = 1L shl 30

    /** The share has less than [SHARE_MIN_FREE_BYTES] free; an unknown total (0) never counts as full. */
    fun isShareFull(free: Long, total: Long): Boolean =
        total > 0 && free >= 0 && free < SHARE_MIN_FREE_BYTES

    /** [freeBytes] and [totalBytes] are 0 when space is unknown. */
    data class TestResult(val ok: Boolean, val reason: String? = null, val freeBytes: Long = 0, val totalBytes: Long = 0)

    /**
     * Handed to ProxySocketFactory in config as the dial timeout.
     */
    const val CONNECT_TIMEOUT_MS = 5000      // socket connect timeout
    /**
     * Passed to withTimeout in config, in seconds.
     */
    const val IO_TIMEOUT_S = 30L             // client read/write timeout
    /**
     * Used both by the idle timer and by shared() when it judges the cached connection overdue.
     */
    const val IDLE_MS = 120_000L // an unused connection closes after this long
}
