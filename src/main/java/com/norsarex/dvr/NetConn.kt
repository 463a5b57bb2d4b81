/*
 * One open connection to the configured folder: the SMB connection, its session and the connected
 * disk share, with the user count and last-use time that NetShare's cache reads.
 */
package com.norsarex.dvr

import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.util.concurrent.atomic.AtomicInteger

class NetConn(
    val folder: NetFolder,
    private val connection: Connection,
    private val session: Session,
    val share: DiskShare,
) {
    /** Current users of this connection. */
    val users = AtomicInteger(0)

    /** Last time the connection was handed out or given back, in ms. */
    @Volatile var lastUsed: Long = System.currentTimeMillis()

    /** The connection and the share are still connected. */
    val alive: Boolean
        get() = connection.isConnected && share.isConnected

    /** The share-relative path of [name] inside the folder. */
    fun path(name: String = ""): String = NetFolderRules.smbPath(folder.folder, name)

    /** Bytes per read for playback: the server's negotiated max read size, bounded. */
    val readChunk: Int
        get() = connection.negotiatedProtocol.maxReadSize.coerceIn(MIN_READ, MAX_READ)

    /** Graceful: disconnect the share and log off, then close. Forced: close the connection at once. */
    fun close(force: Boolean) {
        if (force) {
            connection.close(true)
            return
        }
        try {
            runCatching { share.close() }
            runCatching { session.logoff() }
        } finally {
            connection.close()
        }
    }

    private companion object {
        const val MIN_READ = 64 * 1024
        const val MAX_READ = 1024 * 1024
    }
}
