/*
 * Runs the network-folder jobs on the loopback Samba share (scripts/smb-loopback) and prints each
 * result, playing the part of the recorder. Settings: -Dsmb.host, -Dsmb.port, -Dsmb.share,
 * -Dsmb.user, -Dsmb.password (defaults in pom.xml).
 * Run: mvn -q test -Dtest=NetFolderExample
 */
package com.norsarex

import com.norsarex.dvr.LanScan
import com.norsarex.dvr.NetFolder
import com.norsarex.dvr.NetFolderRules
import com.norsarex.dvr.NetFolderStore
import com.norsarex.dvr.NetPlayServer
import com.norsarex.dvr.NetRecordings
import com.norsarex.dvr.NetShare
import com.norsarex.dvr.NetUserError
import com.norsarex.dvr.RecordingStore
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Walks the network-folder code end to end in the order a user meets it: the pure host and folder
 * rules, then saving the folder with its password, connection tests, two recordings uploaded
 * through RecorderPart, listing, playback over the local HTTP server with byte ranges, and finally
 * rename and remove. Steps 5 to 7 are given only the context and the recordings from step 4, not
 * the folder itself. Refusals are expected outcomes here, so they are printed and the run goes on.
 */
@RunWith(RobolectricTestRunner::class)
class NetFolderExample {

    @Test
    fun run() {
        println("1. rules")
        // The list mixes forms that parseHost accepts (an smb URL with a port, a UNC path, and
        // bracketed and bare IPv6) with two that NetFolderRulesTest shows it refuses: port 70000
        // is above 65535, and "a..b" has an empty label.
        for (typed in listOf("smb://nas.local:4450/x", "\\\\192.0.2.5\\share", "[fe80::1]:445", "fe80::1", "nas:70000", "a..b"))
            println("   parseHost($typed) = ${NetFolderRules.parseHost(typed)}")
        println("   cleanFolder(\"TV\\\\Rec. /\") = ${NetFolderRules.cleanFolder("TV\\Rec. /")}, cleanFolder(\"../x\") = ${NetFolderRules.cleanFolder("../x")}")

        Security.addProvider(AndroidKeyStoreProvider()) // the device's key store
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.bridge.listener = { plugin, event, _ -> println("   event $plugin.$event") }
        val ctx = app.applicationContext
        // Each !! throws at once if a setting is missing, so the run stops before it touches the
        // share.
        val host = System.getProperty("smb.host")!!
        val share = System.getProperty("smb.share")!!
        val password = System.getProperty("smb.password")!!
        // The millisecond stamp gives each run a fresh subfolder, so recordings from earlier runs
        // do not show up in the listing. The empty argument is the domain.
        val folder = NetFolder(host, System.getProperty("smb.port")!!.toInt(), share, "Example Recordings/" + System.currentTimeMillis(),
            "", System.getProperty("smb.user")!!, NetFolderRules.label(host, share))
        println("   label ${folder.label}, key ${folder.key}, url ${NetFolderRules.smbUrl(folder, "Show.ts")}")

        // The password is checked by comparison, so the printout never shows it.
        println("2. save ${NetFolderStore.save(ctx, folder, password)}; read ${NetFolderStore.read(ctx)}; password kept: ${NetFolderStore.password(ctx) == password}")

        println("3. test: ${NetShare.test(folder, password)}")
        println("   wrong password: ${NetShare.test(folder, "wrong")}")
        println("   unknown share: ${NetShare.test(folder.copy(share = "nosuchshare"), password)}")
        // ServerSocket(0) takes a free port and use closes it right away, which leaves a port with
        // nothing listening on it.
        println("   closed port: ${NetShare.test(folder.copy(port = ServerSocket(0).use { it.localPort }), password)}")

        println("4. record")
        // Both recordings carry the same name and started 90 s ago. The first spans two chunks of
        // 40,000 and 25,000 bytes, so its file is 65,000 bytes.
        val first = record(ctx, "ex-1", "Evening News", listOf(ByteArray(40_000) { it.toByte() }, ByteArray(25_000) { 7 }))
        val second = record(ctx, "ex-2", "Evening News", listOf(ByteArray(10_000) { 3 }))
        for (e in RecordingStore.netEntries(ctx)) println("   index $e")

        println("5. list")
        for (item in NetRecordings.list(ctx)) println("   $item")
        println("   card ${NetRecordings.volumeJson(ctx)}")

        println("6. play")
        val url = NetPlayServer.url(ctx, first.name)
        println("   $url")
        // Four requests are made: the whole file, bytes 10 to 19 inclusive (10 bytes), a HEAD, and
        // a range starting at 65,000. That start equals the file length, so HttpRange.parse
        // answers Unsatisfiable.
        for ((range, method) in listOf(null to "GET", "bytes=10-19" to "GET", null to "HEAD", "bytes=65000-" to "GET")) {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = method
            range?.let { c.setRequestProperty("Range", it) }
            // The body is read only for codes below 300, because HttpURLConnection throws from
            // inputStream on error codes.
            val body = if (c.responseCode < 300) c.inputStream.readBytes().size else 0
            println("   $method ${range ?: ""}: ${c.responseCode} ${c.getHeaderField("Content-Range") ?: ""} length ${c.getHeaderField("Content-Length")}, read $body")
        }
        // Replaces the token path segment with 32 zeros to show the answer to a link that carries
        // the wrong token.
        val wrong = URL(url.replace(Regex("/net/[0-9a-f]+/"), "/net/${"0".repeat(32)}/")).openConnection() as HttpURLConnection
        println("   wrong token: ${wrong.responseCode}")

        println("7. rename and remove")
        val renamed = NetRecordings.rename(ctx, first.path, "Evening News, Friday")
        println("   renamed: $renamed")
        val secondPath = RecordingStore.netEntries(ctx).first { it.getString("id") == "ex-2" }.getString("path")
        // Renaming the second recording to the name the first one now has should be refused. So
        // should a path that differs from the second recording's real one.
        refused { NetRecordings.rename(ctx, secondPath, "Evening News, Friday") }
        refused { NetRecordings.rename(ctx, second.path.replace("News", "Nothing"), "x") }
        NetRecordings.remove(ctx, secondPath)
        // This path lies outside the configured folder.
        refused { NetRecordings.remove(ctx, "smb://elsewhere/share/x.ts") }
        println("   left: ${NetRecordings.list(ctx).map { it.getString("name") }}")

        println("8. find computers (no sweep of this machine's network)")
        println("   nameOf(127.0.0.1) = ${LanScan.nameOf("127.0.0.1")}; neighbours of 192.0.2.9/30 = ${LanScan.neighbours(byteArrayOf(192.toByte(), 0, 2, 9), 30)}")
        app.finish()
    }

    /**
     * Sums the chunk sizes for the printout. The upload has already finished when RecorderPart
     * returns, because it waits for the spool folder to disappear.
     */
    private fun record(ctx: android.content.Context, id: String, name: String, chunks: List<ByteArray>) =
        RecorderPart.record(ctx, id, name, System.currentTimeMillis() - 90_000, chunks)
            .also { println("   $id: ${it.name} uploaded, ${chunks.sumOf { c -> c.size }} bytes") }

    /**
     * Only NetUserError counts as a refusal. Any other exception escapes and fails the run.
     */
    private fun refused(block: () -> Unit) = try {
        block()
        println("   (not refused)")
    } catch (e: NetUserError) {
        println("   refused: ${e.message}")
    }
}
