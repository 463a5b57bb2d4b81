/*
 * Checks LanScan's pure parts: the sweep list for a subnet, the NetBIOS node-status query it
 * sends, and the name it reads from a reply. Replies are built by hand from fixed-size pieces, so
 * a test can cut or alter single bytes. Only nameOf touches the network, and only through
 * loopback.
 */
package com.norsarex.dvr

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Never sweeps the machine's network: neighbours and the NetBIOS packets are pure; nameOf runs on loopback. */
class LanScanTest {

    private fun ip(vararg b: Int) = ByteArray(4) { b[it].toByte() }

    @Test
    fun neighboursOfTheSubnet() {
        val c = LanScan.neighbours(ip(192, 0, 2, 77), 24)
        // A /24 around .77 holds the hosts .1 to .254. Leaving out the address itself gives 253.
        assertEquals(253, c.size)
        assertEquals("192.0.2.1", c.first())
        assertEquals("192.0.2.254", c.last())
        assertTrue("192.0.2.77" !in c)
        assertEquals(253, LanScan.neighbours(ip(10, 1, 2, 3), 8).size) // wide nets are swept as /24
        // In a /29 around .12 the block runs from .8 to .15. Dropping both ends and .12 leaves
        // five addresses.
        assertEquals(listOf("192.0.2.9", "192.0.2.10", "192.0.2.11", "192.0.2.13", "192.0.2.14"), LanScan.neighbours(ip(192, 0, 2, 12), 29))
        // A /31 keeps both of its addresses, so only the other one, .5, remains. A /32 has none.
        assertEquals(listOf("192.0.2.5"), LanScan.neighbours(ip(192, 0, 2, 4), 31))
        assertEquals(emptyList<String>(), LanScan.neighbours(ip(192, 0, 2, 4), 32))
    }

    @Test
    fun nodeStatusRequest() {
        val q = LanScan.nbstatRequest(0x5301)
        assertEquals(50, q.size)
        // The first two bytes hold transaction id 0x5301, followed by zero flags and a count of
        // one question. The 50 bytes are the 12-byte header, a length byte, 32 name bytes, a
        // terminator, then type 0x0021 and class 1.
        assertArrayEquals(byteArrayOf(0x53, 0x01, 0, 0, 0, 1), q.copyOfRange(0, 6))
        assertEquals("CK" + "A".repeat(30), String(q, 13, 32, Charsets.US_ASCII))
        assertArrayEquals(byteArrayOf(0, 0, 0x21, 0, 1), q.copyOfRange(45, 50))
    }

    @Test
    fun nodeStatusNames() {
        val group = entry("WORKGROUP", 0x00, 0x8000)
        val service = entry("OTHER", 0x20, 0)
        val unique = entry("DESKTOP-1", 0x00, 0x0400)
        // The test expects the name with suffix 0x00 and no group bit. The 0x8000 entry and the
        // 0x20-suffix entry are passed over, and without such an entry the result is null.
        assertEquals("DESKTOP-1", LanScan.nbstatName(response(group, service, unique)))
        assertEquals("DESKTOP-1", LanScan.nbstatName(response(unique, pointer = true)))
        assertNull(LanScan.nbstatName(response(group, service)))
        val full = response(unique)
        // Reads one byte short, so the last 18-byte entry is incomplete.
        assertNull(LanScan.nbstatName(full, full.size - 1)) // cut-off entry
        // Offset 47 is the low byte of the answer type: 12 header bytes plus the 34-byte name,
        // then one byte further.
        full[12 + 34 + 1] = 0x20 // TYPE is not NBSTAT
        assertNull(LanScan.nbstatName(full))
        assertNull(LanScan.nbstatName(ByteArray(12)))
    }

    @Test
    fun namesOnLoopback() {
        assertEquals("nas.local", LanScan.nameOf("nas.local"))
        assertEquals("localhost", LanScan.nameOf("127.0.0.1"))
    }

    private fun entry(name: String, suffix: Int, flags: Int): ByteArray =
        name.padEnd(15).toByteArray(Charsets.US_ASCII) + byteArrayOf(suffix.toByte(), (flags shr 8).toByte(), flags.toByte())

    private fun response(vararg entries: ByteArray, pointer: Boolean = false): ByteArray {
        // The answer name is either the full 34-byte form or a two-byte compression pointer to
        // offset 12.
        val name = if (pointer) byteArrayOf(0xC0.toByte(), 0x0C) else byteArrayOf(0x20) + ByteArray(32) { 'A'.code.toByte() } + byteArrayOf(0)
        // Type 0x0021, class 1, four TTL bytes and two length bytes, then the count of 18-byte
        // entries.
        val fixed = byteArrayOf(0, 0x21, 0, 1, 0, 0, 0, 0, 0, 0, entries.size.toByte())
        return ByteArray(12) + name + fixed + entries.fold(ByteArray(0)) { a, e -> a + e }
    }
}
