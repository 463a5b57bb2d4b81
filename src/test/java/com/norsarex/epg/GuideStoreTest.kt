/*
 * Tests GuideStore on its real file in noBackupFilesDir. load takes a key, a centre time, a
 * window, a programme cap and a producer that emits programmes, and rows, has and meta read back
 * what was kept. One test checks trimming toward the centre when the cap is exceeded. The other
 * checks that a failed or empty load leaves the earlier guide in place.
 */
package com.norsarex.epg

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GuideStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = GuideStore(ctx, File(ctx.noBackupFilesDir, GuideStore.FILE))

    @Test
    fun trimsTowardNow() {
        // 6000 hourly programmes around now = 3000 h; a cap of 2000 keeps the ones nearest to now.
        val loaded = store.load("l", 3000 * 3600L, 0, 6000 * 3600L, 2000) { emit ->
            for (h in 0 until 6000) emit("ch", h * 3600L, (h + 1) * 3600L, "p$h", "")
            false
        }
        assertTrue(loaded.truncated)
        assertTrue(loaded.programmes in 2000..2001)
        val kept = store.rows("l", listOf("ch"), 0, 6000 * 3600L, 3000).getValue("ch")
        // Kept programmes must lie within about 1000 hours on either side of hour 3000, with one
        // hour of slack at each edge.
        assertTrue(kept.first().start >= 1999 * 3600L && kept.last().stop <= 4001 * 3600L)
        // Only ids with a programme at hour 3000 come back; the unknown x is dropped.
        assertEquals(listOf("ch"), store.has("l", listOf("ch", "x"), 3000 * 3600L))
        assertTrue(store.meta("l")!!.truncated)
    }

    @Test
    fun keepsTheLastGoodGuideOnFailure() {
        store.load("l", 0, 0, 100, 10) { emit -> emit("ch", 10, 20, "good", "d"); false }
        try {
            // A producer that emits nothing is refused with GuideStore.Empty.
            store.load("l", 0, 0, 100, 10) { false }
            fail("an empty load is refused")
        } catch (_: GuideStore.Empty) {
        }
        try {
            // Throwing after one emit passes the IOException on, and the half-loaded programme is
            // not kept.
            store.load("l", 0, 0, 100, 10) { emit -> emit("ch", 30, 40, "half", ""); throw IOException("dropped") }
            fail("the failure passes on")
        } catch (_: IOException) {
        }
        // Both failed loads left the first guide untouched: one programme, titled good.
        val rows = store.rows("l", listOf("ch"), 0, 100, 10).getValue("ch")
        assertEquals(listOf("good"), rows.map { it.title })
        assertEquals(1, store.meta("l")!!.programmes)
    }
}
