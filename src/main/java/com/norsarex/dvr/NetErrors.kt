/*
 * Turns a throwable from an SMB upload into a reason string and a few yes/no checks, and decides
 * whether an upload error affects the whole share or just one file. Every public method walks the
 * cause chain that chain builds. The first SMBApiException found there supplies the NTSTATUS
 * value, which is looked up in the constant sets below. A NetFailure found in the chain overrides
 * any status. None of the methods keep state, and each call rebuilds the chain from scratch.
 */
package com.norsarex.dvr

import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMB2MessageCommandCode
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.protocol.transport.TransportException
import com.hierynomus.smbj.session.SMB2GuestSigningRequiredException
import java.io.FileNotFoundException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

// Classifies SMB network failures: auth vs not-found vs unreachable, and
// share-level vs file-level upload errors.
object NetErrors {

    /**
     * A status matched by value. Reason gives it "read_only" at every stage, and uploadScope
     * treats it as a FILE error.
     */
    private const val STATUS_MEDIA_WRITE_PROTECTED = 0xC00000A2L

    /**
     * Statuses that reason reports as "auth" and uploadScope treats as SHARE. STATUS_ACCESS_DENIED
     * is not in this set because reason sorts it by command and stage.
     */
    private val AUTH_CODES = setOf(
        NtStatus.STATUS_LOGON_FAILURE.value,
        NtStatus.STATUS_ACCOUNT_DISABLED.value,
        NtStatus.STATUS_PASSWORD_EXPIRED.value,
        NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED.value,
        0xC000006EL, // STATUS_ACCOUNT_RESTRICTION
        0xC000006FL, // STATUS_INVALID_LOGON_HOURS
        0xC0000070L, // STATUS_INVALID_WORKSTATION
        0xC0000193L, // STATUS_ACCOUNT_EXPIRED
        0xC0000224L, // STATUS_PASSWORD_MUST_CHANGE
        0xC0000234L, // STATUS_ACCOUNT_LOCKED_OUT
        0xC0000413L // STATUS_AUTHENTICATION_FIREWALL_FAILED
    )

    /**
     * Statuses that reason maps to "no_share" or "no_folder", depending on the stage. Only reason
     * uses this set.
     */
    private val NOT_FOUND_CODES = setOf(
        NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.value,
        NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.value,
        NtStatus.STATUS_OBJECT_NAME_INVALID.value,
        NtStatus.STATUS_OBJECT_NAME_COLLISION.value,
        NtStatus.STATUS_NOT_A_DIRECTORY.value,
        NtStatus.STATUS_FILE_IS_A_DIRECTORY.value,
        NtStatus.STATUS_NAME_TOO_LONG.value,
        NtStatus.STATUS_NO_SUCH_FILE.value
    )

    // The path/file vanished on the server.
    private val GONE_CODES = setOf(
        NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.value,
        NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.value,
        NtStatus.STATUS_NO_SUCH_FILE.value,
        NtStatus.STATUS_DELETE_PENDING.value,
        NtStatus.STATUS_FILE_DELETED.value
    )

    // The failure pertains to the whole share, not to the per-file path:
    // full disk, lost share/path, exhausted resources, dismounted volume.
    private val SHARE_CODES = setOf(
        NtStatus.STATUS_DISK_FULL.value,
        NtStatus.STATUS_BAD_NETWORK_NAME.value,
        NtStatus.STATUS_BAD_NETWORK_PATH.value,
        NtStatus.STATUS_INSUFF_SERVER_RESOURCES.value,
        NtStatus.STATUS_VOLUME_DISMOUNTED.value
    )

    // The live connection/session is gone.
    private val LOST_CODES = setOf(
        NtStatus.STATUS_NETWORK_SESSION_EXPIRED.value,
        NtStatus.STATUS_USER_SESSION_DELETED.value,
        NtStatus.STATUS_NETWORK_NAME_DELETED.value,
        NtStatus.STATUS_CONNECTION_DISCONNECTED.value,
        NtStatus.STATUS_CONNECTION_RESET.value,
        NtStatus.STATUS_FILE_CLOSED.value
    )

    /**
     * Starts with t and follows cause links. It stops when a throwable names itself as its cause
     * or when 12 throwables have been produced, so a longer loop of causes still ends.
     */
    private fun chain(t: Throwable): Sequence<Throwable> =
        generateSequence(t) { if (it.cause === it) null else it.cause }.take(12)

    // First NTSTATUS in the cause chain.
    fun statusOf(t: Throwable): Long? =
        chain(t).filterIsInstance<SMBApiException>()
            .firstOrNull()?.statusCode?.toLong()

    // `stage` tells where an STATUS_ACCESS_DENIED came from when the failed
    // command doesn't: SESSION_SETUP/AUTH and TREE_CONNECT/SHARE count as auth.
    fun reason(t: Throwable, stage: NetStage): String {
        // An existing NetFailure's reason wins over everything below, so a reason wrapped earlier
        // comes back unchanged.
        chain(t).filterIsInstance<NetFailure>().firstOrNull()?.let { return it.reason }
        if (chain(t).any { it is SMB2GuestSigningRequiredException }) return NetReason.AUTH
        // Only the first SMBApiException in the chain is checked. Once one is found, the method
        // returns from inside this block, so the socket checks further down are never reached.
        chain(t).filterIsInstance<SMBApiException>().firstOrNull()?.let { e ->
            val code = e.statusCode.toLong()
            val cmd = e.failedCommand
            when (code) {
                in AUTH_CODES -> return NetReason.AUTH
                NtStatus.STATUS_BAD_NETWORK_NAME.value ->
                    return NetReason.NO_SHARE
                NtStatus.STATUS_BAD_NETWORK_PATH.value ->
                    return NetReason.UNREACHABLE
                // With failedCommand SMB2_TREE_CONNECT this returns "auth" at any stage. With
                // another command at a stage other than AUTH or SHARE it returns "read_only".
                NtStatus.STATUS_ACCESS_DENIED.value -> {
                    if (cmd == SMB2MessageCommandCode.SMB2_SESSION_SETUP
                        || stage == NetStage.AUTH) return NetReason.AUTH
                    if (cmd == SMB2MessageCommandCode.SMB2_TREE_CONNECT
                        || stage == NetStage.SHARE) return NetReason.AUTH
                    // Denied after the share was connected: no write rights
                    return NetReason.READ_ONLY
                }
                // Checked after STATUS_BAD_NETWORK_NAME. That order matters: a code in both would
                // otherwise depend on which branch comes first.
                STATUS_MEDIA_WRITE_PROTECTED ->
                    // Read-only media at any stage
                    return NetReason.READ_ONLY
                in NOT_FOUND_CODES ->
                    return if (stage == NetStage.SHARE) NetReason.NO_SHARE
                    else NetReason.NO_FOLDER
                in LOST_CODES ->
                    // The host answered, but the session is gone
                    return NetReason.UNREACHABLE
            }
            // An SMB status outside every set ends here, even when a socket exception also sits in
            // the chain.
            return NetReason.ERROR
        }
        // These are reached only when the chain has no NetFailure, no guest-signing exception and
        // no SMBApiException.
        if (chain(t).any {
                it is UnknownHostException || it is ConnectException ||
                it is NoRouteToHostException || it is SocketTimeoutException
            }) return NetReason.UNREACHABLE
        // transport failures count as unreachable, not as an authentication failure
        if (chain(t).any {
                it is TransportException || it is SocketException ||
                it is InterruptedIOException
            }) return NetReason.UNREACHABLE
        // unclassified errors while connecting = connection, not credentials
        if (stage == NetStage.CONNECT) return NetReason.UNREACHABLE
        // Any other stage with an unrecognised throwable gets the generic reason.
        return NetReason.ERROR
    }

    // A status decides on its own; without one, transport errors count as a
    // lost connection.
    fun isConnectionLost(t: Throwable): Boolean =
        statusOf(t)?.let { it in LOST_CODES }
            ?: chain(t).any {
                // Used only when no SMBApiException exists. If a status is present but not in
                // LOST_CODES, the result is false even when a SocketException is also in the
                // chain.
                it is TransportException ||
                    it is SocketException ||
                    it is InterruptedIOException
            }

    /**
     * When there is no status, null equals none of the three values, so the result is false.
     */
    fun isNotFound(t: Throwable): Boolean =
        statusOf(t).let {
            it == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.value ||
                it == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.value ||
                it == NtStatus.STATUS_NO_SUCH_FILE.value
        }

    /**
     * A missing status counts as not gone.
     */
    fun isGone(t: Throwable): Boolean =
        statusOf(t)?.let { it in GONE_CODES } ?: false

    // Upload-error classification for the abandon decision:
    //  SHARE — the whole share is in trouble (full disk, lost rights, lost
    //          connection, session/tree failure) → give up now
    //  FILE  — errors of a specific file → per-file recovery makes sense
    enum class Scope { SHARE, FILE }

    /**
     * The checks run in order and the first match wins. For example, a SocketException with no SMB
     * status becomes SHARE through isConnectionLost before the checks for missing SMB status are
     * reached.
     */
    fun uploadScope(t: Throwable): Scope {
        // Any NetFailure in the chain counts as share-level
        if (chain(t).any { it is NetFailure }) return Scope.SHARE
        // A status in LOST_CODES, or with no status a transport, socket or interrupted I/O
        // exception, both make this SHARE.
        if (isConnectionLost(t)) return Scope.SHARE
        if (chain(t).any { it is SMB2GuestSigningRequiredException }) return Scope.SHARE
        val smb = chain(t).filterIsInstance<SMBApiException>().firstOrNull()
        if (smb == null) {
            // No SMB status: a missing local file is a per-file error
            if (chain(t).any { it is FileNotFoundException }) return Scope.FILE
            // An unreachable host concerns the whole share
            if (chain(t).any {
                    it is UnknownHostException ||
                        it is ConnectException ||
                        it is NoRouteToHostException ||
                        it is SocketTimeoutException
                }) return Scope.SHARE
            // Any other exception without a status, such as a plain IOException, falls back to
            // per-file handling.
            return Scope.FILE
        }
        val cmd = smb.failedCommand
        val code = smb.statusCode.toLong()
        // Share/auth statuses and failures during session or tree setup
        // concern the share; anything else is the file
        return when {
            // STATUS_ACCESS_DENIED is in neither set, so on a create or write command it gives
            // FILE. It only gives SHARE during session or tree setup.
            code in SHARE_CODES -> Scope.SHARE
            code in AUTH_CODES -> Scope.SHARE
            cmd == SMB2MessageCommandCode.SMB2_SESSION_SETUP ||
                cmd == SMB2MessageCommandCode.SMB2_TREE_CONNECT -> Scope.SHARE
            else -> Scope.FILE
        }
    }

    /**
     * Compares only the first status in the chain. Without one, the result is false.
     */
    fun isNameTaken(t: Throwable): Boolean =
        statusOf(t) == NtStatus.STATUS_OBJECT_NAME_COLLISION.value

    fun isDiskFull(t: Throwable): Boolean =
        statusOf(t) == NtStatus.STATUS_DISK_FULL.value
}
