/*
 * Pins down the pure rules the network-folder code rests on, using fixed inputs and no share. It
 * covers host parsing, share and folder cleaning, keys and URLs, file names, HTTP ranges, spool
 * chunk naming and manifests, and the idle, full-share and backoff arithmetic.
 */
package com.norsarex.dvr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetFolderRulesTest {

    @Test
    fun parsesHosts() {
        assertEquals(NetFolderRules.HostPort("nas.local", 4450), NetFolderRules.parseHost("smb://nas.local:4450/x"))
        // Port 445 fills in when none is given, for the UNC form, the // form and bare IPv6 alike.
        assertEquals(NetFolderRules.HostPort("192.0.2.5", 445), NetFolderRules.parseHost("\\\\192.0.2.5\\share"))
        assertEquals(NetFolderRules.HostPort("nas", 445), NetFolderRules.parseHost("//nas/share/folder"))
        assertEquals(NetFolderRules.HostPort("fe80::1", 445), NetFolderRules.parseHost("[fe80::1]:445"))
        assertEquals(NetFolderRules.HostPort("fe80::1", 139), NetFolderRules.parseHost("[fe80::1]:139"))
        assertEquals(NetFolderRules.HostPort("fe80::1", 445), NetFolderRules.parseHost("fe80::1"))
    }

    @Test
    fun refusesBadHosts() {
        // Ports 0 and 65536 fall outside 1..65535. The other inputs fail on an empty label, a
        // space, brackets around a non-IPv6 host, text after the bracket, or bad hex.
        for (bad in listOf(null, "", "nas:0", "nas:65536", "nas:x", "a..b", "na s", "[nas]", "[fe80::1]x", "fe80::zz"))
            assertNull(bad, NetFolderRules.parseHost(bad))
    }

    @Test
    fun cleansShareAndFolder() {
        // Spaces and slashes of either kind are trimmed from a share name. A colon makes the name
        // refused, and so does having nothing left.
        assertEquals("media", NetFolderRules.cleanShare(" \\media/ "))
        assertNull(NetFolderRules.cleanShare("me:dia"))
        assertNull(NetFolderRules.cleanShare("//"))
        // Backslashes become '/', doubled separators collapse, and trailing dots and spaces are
        // dropped. Null gives the default folder, and "/" gives the share root.
        assertEquals("TV/Recordings", NetFolderRules.cleanFolder("\\TV\\\\Recordings. /"))
        assertEquals(NetFolderRules.DEFAULT_FOLDER, NetFolderRules.cleanFolder(null))
        assertEquals("", NetFolderRules.cleanFolder("/"))
        // A ".." segment, a segment that is only a dot, a '?' and a 17-level path are all refused.
        assertNull(NetFolderRules.cleanFolder("TV/../x"))
        assertNull(NetFolderRules.cleanFolder("TV/ . "))
        assertNull(NetFolderRules.cleanFolder("TV/a?b"))
        assertNull(NetFolderRules.cleanFolder((1..17).joinToString("/") { "d$it" }))
    }

    @Test
    fun namesAndUrls() {
        val f = NetFolder("fe80::1", 4450, "Media", "TV/Rec", "HOME", "Me", "x")
        // An IPv6 host is bracketed before its port, and port 445 is not shown.
        assertEquals("[fe80::1]:4450", NetFolderRules.displayHost(f.host, f.port))
        assertEquals("nas", NetFolderRules.displayHost("nas", 445))
        // A host name is cut to its first label, while an address is kept whole.
        assertEquals("nas (Media)", NetFolderRules.label("nas.local", "Media"))
        assertEquals("192.0.2.5 (Media)", NetFolderRules.label("192.0.2.5", "Media"))
        assertEquals("fe80::1:4450/media/tv/rec|home\\me", f.key)
        assertEquals("HOME" to "Me", NetFolderRules.splitUser("HOME\\Me"))
        assertEquals("TV\\Rec\\a.ts", NetFolderRules.smbPath(f.folder, "a.ts"))
        val url = NetFolderRules.smbUrl(f, "Show (2).ts")
        // The URL keeps spaces and parentheses unencoded.
        assertEquals("smb://[fe80::1]:4450/Media/TV/Rec/Show (2).ts", url)
        assertTrue(NetRecordings.isNetPath(url))
        assertEquals("Show (2).ts", NetFolderRules.nameFromSmbUrl(f, url))
        // nameFromSmbUrl refuses names inside a subfolder and names that isRecordingName rejects,
        // such as one with a leading dot.
        assertNull(NetFolderRules.nameFromSmbUrl(f, NetFolderRules.smbUrl(f, "sub/x.ts")))
        assertNull(NetFolderRules.nameFromSmbUrl(f, NetFolderRules.smbUrl(f, ".smc-probe.ts")))
        assertEquals("smb://nas/Media/", NetFolderRules.smbRoot(f.copy(host = "nas", port = 445, folder = "")))
    }

    @Test
    fun recordingNamesAndSafeNames() {
        assertTrue(NetPathGuard.isRecordingName("Show.TS"))
        // The last case is 253 a's plus ".ts", which makes 256 characters, one over the 255 limit.
        for (bad in listOf("", " ", "a/b.ts", "a\\b.ts", "c:x.ts", ".hidden.ts", "..", "tab\t.ts", "x.mp4", "a".repeat(253) + ".ts"))
            assertFalse(bad, NetPathGuard.isRecordingName(bad))
        assertEquals("a_b_c.ts", RecordingStore.safeName("a/b:c"))
        assertEquals("Recording.ts", RecordingStore.safeName("  "))
        assertEquals("Show.TS", RecordingStore.safeName("Show.TS"))
        // Existing names are compared in lower case, so "news.ts" blocks "News.ts" and " (2)" is
        // added before the suffix.
        assertEquals("News (2).ts", NetRecordings.uniqueAgainst("News.ts", setOf("news.ts")))
        // The space, the two UTF-8 bytes of é and the '/' are escaped, while !~*'() are kept.
        assertEquals("%20%C3%A9%2F!~*'()", LineCreds.encodeUriComponent(" é/!~*'()"))
        assertEquals("Ünï cöde (2).ts", NetPlayServer.percentDecode(LineCreds.encodeUriComponent("Ünï cöde (2).ts")))
    }

    @Test
    fun rangesSpoolAndIdleRules() {
        assertEquals(HttpRange.Result.Part(10, 19), HttpRange.parse("bytes=10-19", 100))
        // A suffix range takes the last 30 of 100 bytes, 70 to 99, and the unit is matched
        // ignoring case. An end past the file is cut to 99, and a start at the length is
        // unsatisfiable.
        assertEquals(HttpRange.Result.Part(70, 99), HttpRange.parse("Bytes=-30", 100))
        assertEquals(HttpRange.Result.Part(50, 99), HttpRange.parse("bytes=50-999", 100))
        assertEquals(HttpRange.Result.Unsatisfiable, HttpRange.parse("bytes=100-", 100))
        // Reversed, multi-part, other-unit and malformed headers all fall back to the whole file.
        for (full in listOf(null, "bytes=5-1", "bytes=1-2,4-5", "items=1-2", "bytes=1-2-3"))
            assertEquals(full, HttpRange.Result.Full, HttpRange.parse(full, 100))

        val chunks = (0..3).map { java.io.File(NetSpool.chunkName(it)) }
        // For four chunks and argument 2, the first two are uploadable. next adds one to the
        // index, so c00003 becomes c00004.
        assertEquals(listOf("c00000.ts", "c00001.ts"), NetSpool.uploadable(chunks, 2).map { it.name })
        assertEquals("c00004.ts", NetSpool.next(chunks[3]).name)
        val m = NetSpool.Manifest("id", "Show.ts", remoteName = "Show.ts", remoteBytes = 10)
        assertEquals(m, NetSpool.fromJson(NetSpool.toJson(m)))
        // A follow-on file gets "(part 2)" in its shown name, and its remoteBytes goes back to 0.
        val next = NetSpool.continueInNewFile(m)
        assertEquals("Show (part 2).ts", next.shownName)
        assertEquals(0L, next.remoteBytes)
        // A manifest whose name climbs out of the folder, or broken JSON, reads as null.
        assertNull(NetSpool.fromJson("""{"id":"x","name":"../x.ts"}"""))
        assertNull(NetSpool.fromJson("{"))

        // With one user the connection gets no close time. Idle since 10,000 ms, it has 80,000 ms
        // left at 50,000 and 0 left at 130,000, which puts the idle limit at 120,000 ms.
        assertNull(NetShare.idleCloseIn(1, 0, 500_000))
        assertEquals(80_000L, NetShare.idleCloseIn(0, 10_000, 50_000))
        assertEquals(0L, NetShare.idleCloseIn(0, 10_000, 130_000))
        // 512 MiB against 1 TiB counts as full, but a second value of 0 does not.
        assertTrue(NetShare.isShareFull(1L shl 29, 1L shl 40))
        assertFalse(NetShare.isShareFull(1L shl 29, 0))
        // The backoff starts at 15 s and doubles to 30 s. From 40 s it yields 60 s rather than 80
        // s, so it is held at 60 s.
        assertEquals(listOf(15_000L, 30_000L, 60_000L), listOf(null, 15_000L, 40_000L).map(NetUploader::nextFileBackoff))
    }
}
