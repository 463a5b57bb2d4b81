/*
 * Checks a full round trip through NetFolderStore under Robolectric: a saved folder reads back
 * equal, and its password reads back as the same text. None of the raw preference values contains
 * that text, and after clear both read and password return null.
 */
package com.norsarex.dvr

import android.content.Context
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetFolderStoreTest {

    @Test
    fun savesReadsAndClearsWithEncryptedPassword() {
        // Registers the AndroidKeyStore provider only when none is present, so a second test in
        // the same JVM does not add it twice.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        val ctx = RuntimeEnvironment.getApplication()
        val folder = NetFolder("nas.local", 4450, "media", "TV/Recordings", "HOME", "me", "nas (media)")
        assertTrue(NetFolderStore.save(ctx, folder, "s3cret pass"))
        assertEquals(folder, NetFolderStore.read(ctx))
        assertEquals("s3cret pass", NetFolderStore.password(ctx))
        // Reads every value in the store's preferences file as written, to check that the password
        // text appears in none of them.
        val stored = ctx.getSharedPreferences("smc-netfolder", Context.MODE_PRIVATE).all.values
        assertFalse(stored.any { it.toString().contains("s3cret") })
        NetFolderStore.clear(ctx)
        assertNull(NetFolderStore.read(ctx))
        assertNull(NetFolderStore.password(ctx))
    }
}
