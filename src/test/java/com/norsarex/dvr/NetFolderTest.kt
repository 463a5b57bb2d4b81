/*
 * Runs the network-folder recording jobs end to end against a live SMB share, with host, port,
 * share, user and password taken from system properties. Each test starts a MainActivity whose
 * bridge listener logs plugin events, and saves a NetFolder that points at one random folder per
 * class. The tests then probe the share, record with upload, list, play ranges through
 * NetPlayServer, and rename and remove. Recordings go through RecorderPart.record and are read
 * back with NetShare.withShare, so the spool and the remote copy are both checked.
 */
package com.norsarex.dvr

import android.content.Context
import com.norsarex.MainActivity
import com.norsarex.RecorderPart
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.security.Security
import java.util.UUID
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The network-folder jobs against the loopback Samba share (scripts/smb-loopback). */
@RunWith(RobolectricTestRunner::class)
class NetFolderTest {
    /**
     * Holds "plugin.event" strings written by the bridge listener, possibly from other threads, so
     * every access synchronizes on the list.
     */
    private val events = ArrayList<String>()
    private lateinit var ctx: Context
    private lateinit var folder: NetFolder
    /**
     * The !! fails the class at construction when smb.password is unset.
     */
    private val password = System.getProperty("smb.password")!!

    @Before
    fun setUp() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The event payload argument is ignored; only the name pair is kept, which
        // recordsUploadsAndLists looks for.
        activity.bridge.listener = { plugin, event, _ -> synchronized(events) { events.add("$plugin.$event") } }
        ctx = activity.applicationContext
        val host = System.getProperty("smb.host")!!
        val share = System.getProperty("smb.share")!!
        folder = NetFolder(host, System.getProperty("smb.port")!!.toInt(), share, FOLDER,
            "", System.getProperty("smb.user")!!, NetFolderRules.label(host, share))
        // The jobs below receive only the context, not the folder, so this saved folder is what
        // they act on.
        assertTrue(NetFolderStore.save(ctx, folder, password))
    }

    /** The uploader thread keeps the context it started with: let it end before the next test. */
    @After
    fun stopUploader() {
        NetUploader.kick(ctx)
        // Waits up to 10 seconds for each thread named smc-net-upload; one still running after
        // that is left behind.
        Thread.getAllStackTraces().keys.filter { it.name == "smc-net-upload" }.forEach { it.join(10_000) }
    }

    @Test
    fun testsTheFolder() {
        val ok = NetShare.test(folder, password)
        assertTrue(ok.ok)
        // Free space must be positive and no larger than the total.
        assertTrue(ok.freeBytes > 0 && ok.totalBytes >= ok.freeBytes)
        assertEquals(NetReason.AUTH, NetShare.test(folder, "wrong").reason)
        assertEquals(NetReason.NO_SHARE, NetShare.test(folder.copy(share = "nosuchshare"), password).reason)
        // Binding port 0 and closing at once leaves a local port with nothing listening, so the
        // probe must report UNREACHABLE.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(NetReason.UNREACHABLE, NetShare.test(folder.copy(port = closed), password).reason)
    }

    @Test
    fun recordsUploadsAndLists() {
        // Chunks of 1000 and 500 bytes must arrive as one 1500-byte News.ts in order, and the
        // local spool for the id must be gone.
        val a = record("rec-a", "News", listOf(bytes(1000, 1), bytes(500, 2)))
        assertEquals("News.ts", a.name)
        assertArrayEquals(bytes(1000, 1) + bytes(500, 2), remote("News.ts"))
        assertFalse(NetSpool.dir(ctx, "rec-a").exists())
        assertEquals(a.path, RecordingStore.netEntries(ctx).single { it.optString("id") == "rec-a" }.optString("path"))
        assertTrue(synchronized(events) { "Recorder.recordingsChanged" in events })

        // A second recording with the same title gets the " (2)" suffix instead of overwriting,
        // and its stored path is the smb URL that NetFolderRules builds for that name.
        record("rec-b", "News", listOf(bytes(300, 3)))
        assertEquals(NetFolderRules.smbUrl(folder, "News (2).ts"), RecordingStore.netEntries(ctx).single { it.optString("id") == "rec-b" }.optString("path"))

        val items = NetRecordings.list(ctx).associateBy { it.getString("id") }
        assertEquals(1500L, items.getValue("rec-a").getLong("bytes"))
        assertEquals("News (2)", items.getValue("rec-b").getString("name"))
        assertFalse(items.getValue("rec-a").getBoolean("uploading"))
        // START lies a minute before the companion was first used, so the reported duration is
        // expected to be at least that and well under ten minutes.
        assertTrue(items.getValue("rec-a").getLong("durationSec") in 60L..600L)
        val card = NetRecordings.volumeJson(ctx)!!
        assertTrue(card.getBoolean("reachable"))
        assertTrue(card.getLong("freeBytes") > 0)
    }

    @Test
    fun listsQueuedUploadsNotYetOnTheShare() {
        // Builds a queued upload by hand: prepare picks a name and first chunk file, the chunk is
        // written locally, began registers it, and the jobs entry marks it as still recording.
        val t = NetRecordings.prepare(ctx, "rec-q", "Queued")!!
        t.firstChunk.parentFile!!.mkdirs()
        t.firstChunk.writeBytes(bytes(700, 4))
        NetRecordings.began(ctx, "rec-q", t.name, t.firstChunk, "ch", START, null, null)
        RecordingService.jobs["rec-q"] = START
        try {
            val item = NetRecordings.list(ctx).single { it.getString("id") == "rec-q" }
            assertTrue(item.getBoolean("uploading") && item.getBoolean("recording"))
            assertEquals(700L, item.getLong("bytes"))
            // rec-q exists only as a pending upload, yet the next name still skips to "Queued
            // (2).ts", so name choice counts queued uploads too.
            assertEquals("Queued (2).ts", NetRecordings.prepare(ctx, "rec-r", "Queued")!!.name)
        } finally {
            // Runs even when an assertion fails, so no rec-q job or pending upload is left for
            // later tests.
            RecordingService.jobs.remove("rec-q")
            NetUploader.doneWriting("rec-q")
            NetUploader.discard(ctx, "rec-q")
        }
    }

    @Test
    fun playsWithRanges() {
        val data = bytes(4000, 5)
        record("rec-p", "Play me", listOf(data))
        val url = NetPlayServer.url(ctx, "Play me.ts")
        // The space in the file name is percent-encoded in the URL.
        assertTrue(url.endsWith("/Play%20me.ts"))
        request(url).run {
            assertEquals(200, responseCode)
            assertArrayEquals(data, inputStream.readBytes())
        }
        // Range 10-19 is inclusive: ten bytes, a 206 status and Content-Range 10-19 out of 4000.
        request(url, "bytes=10-19").run {
            assertEquals(206, responseCode)
            assertEquals("bytes 10-19/4000", getHeaderField("Content-Range"))
            assertArrayEquals(data.copyOfRange(10, 20), inputStream.readBytes())
        }
        request(url, method = "HEAD").run {
            assertEquals(200, responseCode)
            assertEquals("4000", getHeaderField("Content-Length"))
        }
        // Byte 4000 is one past the last index (3999), so the range is unsatisfiable and gets 416.
        assertEquals(416, request(url, "bytes=4000-").responseCode)
        // Swapping the hex token after /net/ for a different value of the same length must give
        // 404.
        assertEquals(404, request(url.replace(Regex("/net/[0-9a-f]+/"), "/net/${"0".repeat(32)}/")).responseCode)
        assertEquals(404, request(NetPlayServer.url(ctx, "Missing.ts")).responseCode)
    }

    @Test
    fun renamesAndRemoves() {
        val a = record("rec-x", "First", listOf(bytes(100, 6)))
        val b = record("rec-y", "Second", listOf(bytes(100, 7)))
        val renamed = NetRecordings.rename(ctx, a.path, "Renamed: one")
        // The colon in the requested name comes back as an underscore; the store entry and the
        // remote file follow the new name.
        assertEquals("Renamed_ one", renamed.getString("name"))
        assertEquals(renamed.getString("path"), RecordingStore.netEntries(ctx).single { it.optString("id") == "rec-x" }.optString("path"))
        assertArrayEquals(bytes(100, 6), remote("Renamed_ one.ts"))
        // Renaming onto an existing name is refused, and a's old path no longer resolves after the
        // rename.
        refused("A recording with that name already exists") { NetRecordings.rename(ctx, b.path, "Renamed_ one") }
        refused("Recording not found") { NetRecordings.rename(ctx, a.path, "Other") }

        NetRecordings.remove(ctx, b.path)
        assertFalse(NetShare.withShare(ctx) { NetShare.exists(it, "Second.ts") })
        assertTrue(RecordingStore.netEntries(ctx).none { it.optString("id") == "rec-y" })
        // A path outside the configured share is reported as not found.
        refused("Recording not found") { NetRecordings.remove(ctx, "smb://elsewhere/x/y.ts") }
    }

    private fun record(id: String, name: String, chunks: List<ByteArray>) = RecorderPart.record(ctx, id, name, START, chunks)

    /**
     * Reads a whole file from the configured share and closes it even if the read throws.
     */
    private fun remote(name: String): ByteArray = NetShare.withShare(ctx) { c ->
        val f = NetShare.openRead(c, name)
        try {
            f.inputStream.readBytes()
        } finally {
            f.close()
        }
    }

    /**
     * Only configures the connection; HttpURLConnection sends the request when a test first reads
     * the status, a header or the body.
     */
    private fun request(url: String, range: String? = null, method: String = "GET") =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            range?.let { setRequestProperty("Range", it) }
        }

    /**
     * Passes only when block throws NetUserError with exactly this message; the AssertionError
     * from fail and any other exception escape and fail the test.
     */
    private fun refused(message: String, block: () -> Unit) {
        try {
            block()
            fail("expected: $message")
        } catch (e: NetUserError) {
            assertEquals(message, e.message)
        }
    }

    /**
     * Byte i is (i*31 + seed) cut to 8 bits, e.g. seed 1 gives 1, 32, 63; different seeds give
     * different content of the same length.
     */
    private fun bytes(n: Int, seed: Int) = ByteArray(n) { (it * 31 + seed).toByte() }

    private companion object {
        /**
         * One start time for the whole class, set 60 seconds before the companion is initialised.
         */
        val START = System.currentTimeMillis() - 60_000
        /** One folder for the class: the play server keeps the settings of the context that started it. */
        val FOLDER = "tests/" + UUID.randomUUID()
    }
}
