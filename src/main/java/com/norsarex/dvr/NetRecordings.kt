/*
 * Manages recordings kept on a network share by merging the share's file listing, the local index
 * of network recordings and the uploads still queued in the spool into one JSON entry per
 * recording. A recording's life runs prepare, then began, then ended. prepare picks a unique file
 * name and spool chunk, began writes the spool manifest and the index entry, and ended marks the
 * manifest finished and wakes the uploader. list reads the share on a background pool under a time
 * limit and caches the lowercased names in lastNames, which prepare reads to avoid name clashes.
 * remove and rename change the share first and then the index, and both refuse while the recording
 * is running.
 */
package com.norsarex.dvr

import android.content.Context
import com.getcapacitor.JSObject
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

/**
 * Recordings kept in the network folder.
 *
 * The list merges what the share holds, the index of recordings saved to the
 * network ([RecordingStore.netEntries]) and uploads still waiting in the spool
 * ([NetUploader.pending]). Play links go to this device ([NetPlayServer]).
 */
object NetRecordings {

    /** Volume id of the network folder. */
    const val VOLUME_ID = "net"

    /** How long [list] waits for the share's listing. */
    private const val LIST_WAIT_MS = 4000L

    /** For this long after the share was found unreachable it is not listed again. */
    private const val UNREACHABLE_SKIP_MS = 15_000L

    /** Passed to [NetStatus.current] when building the volume card. */
    private const val VOLUME_WAIT_MS = 2000L

    /** Folder key and the lowercased file names of its last successful listing. */
    @Volatile
    private var lastNames: Pair<String, Set<String>>? = null

    /**
     * The pool threads are marked daemon. Because list only waits a bounded time for a task, a
     * slow listing can keep running here after list has returned.
     */
    private val exec = Executors.newCachedThreadPool { r ->
        Thread(r, "smc-net-list").apply { isDaemon = true }
    }

    /**
     * The card for [NetFolderStore.read], whether or not the folder is reachable —
     * sizes are reported as 0 when no status is known.
     *
     * @return null when no folder is registered
     */
    fun volumeJson(ctx: Context): JSObject? {
        val folder = NetFolderStore.read(ctx) ?: return null
        // A null status gives zero sizes and reachable false, so a card is still returned for a
        // folder that cannot be reached.
        val s = NetStatus.current(ctx, folder, VOLUME_WAIT_MS)
        return JSObject()
            .put("id", VOLUME_ID)
            .put("label", folder.label)
            .put("removable", false)
            .put("freeBytes", s?.freeBytes ?: 0L)
            .put("totalBytes", s?.totalBytes ?: 0L)
            .put("network", true)
            .put("reachable", s != null && s.reachable)
    }

    /**
     * Where [fileName] goes for the recording [id]. The name is made unique against
     * the folder's last listing and the uploads already queued for the same folder.
     *
     * @return null when no folder is registered
     */
    fun prepare(ctx: Context, id: String, fileName: String): Target? {
        val folder = NetFolderStore.read(ctx) ?: return null
        val taken = HashSet<String>()
        // Cached names count only when lastNames belongs to this same folder key. A listing of
        // another folder, or no listing yet, adds nothing.
        lastNames?.takeIf { it.first == folder.key }?.second?.let { taken.addAll(it) }
        val root = NetFolderRules.smbRoot(folder)
        // Queued uploads are matched by root ignoring case, so two recordings started before
        // either reaches the share still get different names.
        NetUploader.pending(ctx).forEach { p ->
            if (p.manifest.root.equals(root, true)) taken.add(p.manifest.shownName.lowercase())
        }
        // The name is made safe before the uniqueness check, so the check runs on the name that
        // will actually be written.
        val name = uniqueAgainst(RecordingStore.safeName(fileName), taken)
        return Target(
            name = name,
            firstChunk = File(NetSpool.dir(ctx, id), NetSpool.chunkName(0)),
            path = NetFolderRules.smbUrl(folder, name)
        )
    }

    /** Where one recording is written. */
    class Target(
        val name: String,
        val firstChunk: File,
        val path: String
    )

    /**
     * [name], or "base (n).ts" for the first n from 2 whose lowercase form is not in
     * [takenLower]. Gives up at n = 9999 and returns that candidate.
     */
    fun uniqueAgainst(name: String, takenLower: Set<String>): String {
        /**
         * Example: "Show.ts" with taken {"show.ts", "show (2).ts"} tries "Show (2).ts", finds it
         * taken, and returns "Show (3).ts". A name without ".ts" keeps its whole text as the base,
         * so "Clip" becomes "Clip (2).ts".
         */
        val base = name.removeSuffix(".ts")
        var candidate = name
        var n = 2
        /**
         * Only the candidate is lowercased, so takenLower must already hold lowercase names. The
         * loop stops once n reaches 10000, so "base (9999).ts" is returned even when it is taken.
         */
        while (candidate.lowercase() in takenLower && n < 10_000) {
            candidate = "$base ($n).ts"
            n++
        }
        return candidate
    }

    /**
     * Record, on disk, that [id] is an upload and where it must end up.
     *
     * The folder's root and label are stored in the manifest as they are now.
     */
    fun began(
        ctx: Context,
        id: String,
        name: String,
        firstChunk: File,
        channel: String,
        startedAt: Long,
        scheduleId: String?,
        title: String?
    ) {
        val folder = NetFolderStore.read(ctx)
        // With no folder registered the root is empty, and the index path below is then just the
        // name.
        val root = folder?.let { NetFolderRules.smbRoot(it) } ?: ""
        // Mark the chunk being written.
        NetUploader.writingChunk(id, NetSpool.chunkIndex(firstChunk.name) ?: 0)
        // When firstChunk has no parent, the spool directory for id is used instead.
        val dir = firstChunk.parentFile ?: NetSpool.dir(ctx, id)
        // A failure to create the manifest is swallowed, so the index entry below is still
        // written.
        try {
            NetSpool.create(
                dir, NetSpool.Manifest(
                    id = id,
                    name = name,
                    channel = channel,
                    startedAt = startedAt,
                    root = root,
                    label = folder?.label.orEmpty()
                )
            )
        } catch (e: Throwable) {
        }
        // The index path is root plus name, which is the same form that list and pendingFor
        // rebuild from a manifest's root and shownName.
        RecordingStore.beginNet(ctx, id, root + name, channel, startedAt, scheduleId, title)
    }

    /** Recording has stopped: the spooled manifest is marked ended and the uploader woken. */
    fun ended(ctx: Context, id: String) {
        // The writer is released and the manifest is marked ended before the uploader is woken, so
        // the uploader sees the ended flag when it runs. A failed manifest update still reaches
        // the kick.
        NetUploader.doneWriting(id)
        val dir = NetSpool.dir(ctx, id)
        try { NetSpool.update(dir) { it.copy(finished = true) } } catch (e: Throwable) {}
        NetUploader.kick(ctx)
    }

    /**
     * What the folder holds, or null when it was not listed: found unreachable a moment
     * ago, too slow to answer, or failed.
     */
    private fun listing(ctx: Context, folder: NetFolder): List<NetShare.RemoteFile>? {
        // Example: if an unreachable result was recorded at time t, a call at t + 10000 ms returns
        // null without touching the network. From t + 15000 ms the share is tried again.
        val seen = NetStatus.peek(folder.key)
        if (seen != null && !seen.reachable &&
            System.currentTimeMillis() - seen.atMs < UNREACHABLE_SKIP_MS
        ) return null
        // The listing runs on exec so that the wait below can be bounded.
        val fut = exec.submit<List<NetShare.RemoteFile>> {
            NetShare.withShare(ctx) { NetShare.listRecordings(it) }
        }
        return try {
            // This is Future.get with a timeout, and only a listing that arrives in time marks the
            // folder reachable.
            fut[LIST_WAIT_MS, TimeUnit.MILLISECONDS].also { NetStatus.record(folder.key, true) }
        } catch (e: TimeoutException) {
            // Still in flight; the reachability status is left as it is.
            null
        } catch (e: ExecutionException) {
            // ExecutionException means the listing task itself threw, which is recorded as
            // unreachable. Any other throwable returns null and leaves the status unchanged.
            NetStatus.record(folder.key, false); null
        } catch (e: Throwable) {
            null
        }
    }

    /** Share listing, index and spool collapsed into one entry per recording. */
    fun list(ctx: Context): List<JSONObject> {
        val app = ctx.applicationContext
        val folder = NetFolderStore.read(app)
        val pending = NetUploader.pending(app)
        // Anything still queued gets the uploader going again.
        if (pending.isNotEmpty()) NetUploader.kick(app)

        // With no folder and nothing queued, the list is empty and the index is not read.
        if (folder == null && pending.isEmpty()) return emptyList()

        val index = RecordingStore.netEntries(app)
        // associateBy keeps the last entry for a duplicate key. Paths are keyed lowercase so that
        // share URLs match without regard to case.
        val byId = index.associateBy { it.optString("id") }
        val byPath = index.associateBy { it.optString("path").lowercase() }
        val byWork = pending.associateBy { it.manifest.id }

        // Ids already listed from the share, so their uploads are not listed again below.
        val listed = HashSet<String>()
        val out = ArrayList<JSONObject>()
        // remote is null when no folder is registered or the listing failed. In that case only
        // queued uploads appear in the output.
        val remote = if (folder != null) listing(app, folder) else null

        if (folder != null && remote != null) {
            val root = NetFolderRules.smbRoot(folder)
            for (r in remote) {
                val path = NetFolderRules.smbUrl(folder, r.name)
                val e = byPath[path.lowercase()]
                // When no index entry with a non-empty id matches, the share URL serves as the
                // item id and nothing is added to listed.
                val id = e?.optString("id")?.takeIf { it.isNotEmpty() }
                val w = id?.let { byWork[it] }
                // The size adds the pending bytes of a queued upload with the same id. For
                // example, 300 MB on the share plus 50 MB pending is reported as 350 MB.
                out.add(item(id ?: path, r.name, e, path, NetPlayServer.url(app, r.name),
                    r.bytes + (w?.pendingBytes ?: 0L), r.modifiedMs,
                    uploading = w != null, label = folder.label))
                if (id != null) listed.add(id)
            }
            val names = remote.map { it.name.lowercase() }.toSet()
            // lastNames is replaced only after a successful listing, so a failed listing leaves
            // the previous names for prepare.
            lastNames = folder.key to names
            // Index entries missing from the share are dropped unless still recording or uploading.
            RecordingStore.pruneNet(app, root, names) { entry ->
                val entryId = entry.optString("id")
                RecordingService.jobs.containsKey(entryId) || byWork.containsKey(entryId)
            }
        }

        // The root is worked out again here because the block above runs only when the listing
        // succeeded.
        val root = folder?.let { NetFolderRules.smbRoot(it) }
        // Uploads not seen on the share.
        for (p in pending) {
            val m = p.manifest
            if (m.id in listed) continue
            val e = byId[m.id]
            // The index entry's path is preferred. Without one, the path is rebuilt from the
            // manifest's root and shownName.
            val path = e?.optString("path")?.takeIf { it.isNotEmpty() } ?: (m.root + m.shownName)
            // A case-insensitive prefix test against the current root. It is always false when no
            // folder is registered.
            val inFolder = root != null && path.regionMatches(0, root, 0, root.length, true)
            // Uploads bound for another folder keep the label stored with them.
            val label = if (inFolder) folder!!.label else m.label
            // A play link is given only for uploads into the current folder that already have a
            // remote name. Otherwise it is empty.
            val play = if (inFolder) m.remoteName?.let { NetPlayServer.url(app, it) }.orEmpty() else ""
            out.add(item(m.id, path.substringAfterLast('/'), e, path, play,
                m.remoteBytes + p.pendingBytes, System.currentTimeMillis(),
                uploading = true, label = label))
        }

        return out
    }

    private fun item(
        id: String,
        name: String,
        meta: JSONObject?,
        smbPath: String,
        playUrl: String,
        size: Long,
        mtime: Long,
        uploading: Boolean,
        label: String
    ): JSONObject {
        // isActive receives the share URL when the item had no index id.
        val recording = RecordingService.isActive(id)
        val startedAt = meta?.optLong("startedAt", 0L) ?: 0L
        val storedEnd = meta?.optLong("endedAt", 0L) ?: 0L
        // A running recording lasts until now; one without a stored end until the file's last change.
        val endedAt = if (recording) System.currentTimeMillis() else storedEnd.ifZero(mtime)
        return JSONObject().apply {
            put("id", id)
            put("name", name.removeSuffix(".ts"))
            put("channel", meta?.optString("channel").orEmpty())
            put("path", smbPath)
            put("playUrl", playUrl)
            put("bytes", size)
            put("startedAt", startedAt.ifZero(mtime))
            // Example: a start of 1000000 and an end of 1090500 give 90 seconds, since integer
            // division drops the rest. The value is 0 when there is no start or the end is not
            // after the start.
            put("durationSec", if (startedAt > 0 && endedAt > startedAt) (endedAt - startedAt) / 1000 else 0L)
            put("recording", recording)
            put("uploading", uploading)
            put("volumeId", VOLUME_ID)
            put("volumeLabel", label)
        }
    }

    /**
     * Negative values are treated the same as zero and replaced by other.
     */
    private fun Long.ifZero(other: Long) = if (this > 0L) this else other

    /** True when [path] names a file on the network share. */
    fun isNetPath(path: String?): Boolean = path != null && path.startsWith("smb://", true)

    /** The id of the index entry whose path is [path] (ignoring case), or null. */
    private fun idForPath(ctx: Context, path: String): String? =
        RecordingStore.netEntries(ctx)
            .firstOrNull { it.optString("path").equals(path, true) }
            ?.optString("id")?.takeIf { it.isNotEmpty() }

    /** The queued upload for [entryId] or for [path], if any. */
    private fun pendingFor(ctx: Context, path: String, entryId: String?): NetUploader.Pending? =
        NetUploader.pending(ctx).firstOrNull {
            // A queued upload matches by id, or by its full path compared without case.
            it.manifest.id == entryId ||
                (it.manifest.root + it.manifest.shownName).equals(path, true)
        }

    private fun unreachable(folder: NetFolder?): NetUserError {
        val label = folder?.label ?: "The network folder"
        return NetUserError("$label can't be reached right now")
    }

    /**
     * The file to ask the share to remove, or null when there is none to ask about.
     *
     * Without a queued upload it is [guessed]. With one, it is the upload's remote name,
     * and only when the upload went to [currentRoot].
     */
    fun shareNameToDelete(guessed: String?, pending: NetSpool.Manifest?, currentRoot: String?): String? {
        if (pending == null) return guessed
        val n = pending.remoteName ?: return null
        // A queued upload bound for another root gives null, so the share is not touched. The root
        // comparison ignores case.
        return if (currentRoot != null && pending.root.equals(currentRoot, true)) n else null
    }

    fun remove(ctx: Context, path: String) {
        val folder = NetFolderStore.read(ctx)
        val entryId = idForPath(ctx, path)
        // Deleting is refused while the indexed recording is still running.
        if (entryId != null && RecordingService.isActive(entryId))
            throw NetUserError("Stop the recording before deleting it")

        val pending = pendingFor(ctx, path, entryId)
        val fileName = folder?.let { NetFolderRules.nameFromSmbUrl(it, path) }
        // The recording counts as not found only when the path is outside the current folder and
        // no queued upload matches it.
        if (fileName == null && pending == null) throw NetUserError("Recording not found")

        // The queued upload is discarded before any delete is asked of the share.
        if (pending != null) NetUploader.discard(ctx, pending.manifest.id)
        val current = folder?.let { NetFolderRules.smbRoot(it) }
        shareNameToDelete(fileName, pending?.manifest, current)?.let { name ->
            try { NetShare.withShare(ctx) { NetShare.remove(it, name) } }
            // With a queued upload, a failed delete on the share is not reported.
            catch (e: Throwable) {
                if (pending == null) {
                    // The error is classified as a write-stage failure, and only the "unreachable"
                    // reason gets the folder-specific message.
                    if (NetErrors.reason(e, NetStage.WRITE) == NetReason.UNREACHABLE) throw unreachable(folder)
                    throw NetUserError("Could not delete")
                }
            }
        }
        (entryId ?: pending?.manifest?.id)?.let { RecordingStore.forget(ctx, it) }
    }

    /** Renames the recording at [path] on the share and returns its new path, name and play link. */
    fun rename(ctx: Context, path: String, newName: String): JSObject {
        val folder = NetFolderStore.read(ctx) ?: throw NetUserError("Recording not found")
        // Only paths inside the currently registered folder can be renamed.
        val fileName = NetFolderRules.nameFromSmbUrl(folder, path)
            ?: throw NetUserError("Recording not found")
        val entryId = idForPath(ctx, path)
        if (entryId != null && RecordingService.isActive(entryId))
            throw NetUserError("Stop the recording before renaming it")
        // Renaming is refused while an upload for this recording is still queued.
        if (pendingFor(ctx, path, entryId) != null)
            throw NetUserError("Wait until it has finished saving to ${folder.label}")

        val newFileName = RecordingStore.safeName(newName)
        val newPath = NetFolderRules.smbUrl(folder, newFileName)
        // When the safe name equals the current one, the share and the index are left untouched,
        // but the result is still returned.
        if (newFileName != fileName) {
            try {
                NetShare.withShare(ctx) { share ->
                    when {
                        // The existence checks run inside the same share session as the rename.
                        !NetShare.exists(share, fileName) -> throw NetUserError("Recording not found")
                        // A change of case only is allowed to reach the same file.
                        !newFileName.equals(fileName, true) && NetShare.exists(share, newFileName) ->
                            throw NetUserError("A recording with that name already exists")
                        else -> NetShare.rename(share, fileName, newFileName)
                    }
                }
            } catch (e: NetUserError) {
                // User errors raised inside withShare are rethrown unchanged, so their messages
                // are not replaced by "Could not rename".
                throw e
            } catch (e: Throwable) {
                if (NetErrors.reason(e, NetStage.WRITE) == NetReason.UNREACHABLE) throw unreachable(folder)
                throw NetUserError("Could not rename")
            }
            // The index path is updated only after the share rename has succeeded.
            RecordingStore.renamedPath(ctx, path, newPath)
        }
        return JSObject()
            .put("path", newPath)
            .put("name", newFileName.removeSuffix(".ts"))
            .put("playUrl", NetPlayServer.url(ctx, newFileName))
    }
}
