/*
 * Keeps the single SMB destination in private SharedPreferences, with its password stored as
 * AES/GCM ciphertext under an Android Keystore key. save encrypts the password first, creating the
 * key if none exists, then writes every field plus an "iv:ciphertext" string in one commit. read
 * rebuilds the NetFolder without the password, which password decrypts separately. All four public
 * calls hold one lock, so a read never sees a half-finished save or clear.
 */
package com.norsarex.dvr

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

/**
 * The one configured SMB network destination. Config is stored in prefs;
 * the password is encrypted with an Android Keystore AES/GCM key instead
 * of plaintext config.
 */
object NetFolderStore {
    private const val PREFS = "smc-netfolder"
    private const val ALIAS = "smc-netfolder-v1"
    private const val KEYSTORE = "AndroidKeyStore"
    private val lock = Any()

    fun read(ctx: Context): NetFolder? = synchronized(lock) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Host and share are required: if either is missing, read returns null and the other
        // fields are ignored.
        val host = p.getString("host", null) ?: return null
        val share = p.getString("share", null) ?: return null
        NetFolder(
            host = host,
            port = p.getInt("port", NetFolderRules.DEFAULT_PORT),
            share = share,
            folder = p.getString("folder", "") ?: "",
            domain = p.getString("domain", "") ?: "",
            user = p.getString("user", "") ?: "",
            // A missing label falls back to the generated one.
            label = p.getString("label", null) ?: NetFolderRules.label(host, share),
        )
    }

    fun password(ctx: Context): String? = synchronized(lock) {
        val enc = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("password", null) ?: return null
        runCatching {
            val colon = enc.indexOf(':')
            // A colon at index 0 or no colon at all means no usable IV, so this counts as no
            // password.
            if (colon <= 0) return null
            val iv = Base64.decode(enc.substring(0, colon), Base64.NO_WRAP)
            val ct = Base64.decode(enc.substring(colon + 1), Base64.NO_WRAP)
            // Once the key is gone (after clear or a rejected save), old ciphertext cannot be
            // decrypted, so the result is null.
            val key = existingKey() ?: return null
            Cipher.getInstance("AES/GCM/NoPadding").run {
                // A wrong key, bad IV or altered ciphertext makes GCM tag checking throw, and
                // getOrNull turns that into null.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                String(doFinal(ct), Charsets.UTF_8)
            }
        }.getOrNull()
    }

    fun save(ctx: Context, folder: NetFolder, password: String): Boolean = synchronized(lock) {
        val enc = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The cipher picks a fresh random IV on each init, which is why the IV is stored in
            // front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, existingKey() ?: newKey())
            val ct = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP)
        }.getOrElse {
            // The stored key is unusable: replace it and try once more.
            deleteKey()
            // This second attempt always uses a newly generated key. If it also fails, save
            // returns false and nothing is written, so the earlier config and ciphertext stay as
            // they were.
            runCatching {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, newKey())
                val ct = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP)
            }.getOrElse {
                return false
            }
        }
        // commit writes synchronously, and its boolean result becomes save's return value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("host", folder.host)
            .putInt("port", folder.port)
            .putString("share", folder.share)
            .putString("folder", folder.folder)
            .putString("domain", folder.domain)
            .putString("user", folder.user)
            .putString("label", folder.label)
            .putString("password", enc)
            .commit()
    }

    fun clear(ctx: Context) = synchronized(lock) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        // The key is deleted after the prefs; deleteKey swallows keystore errors.
        deleteKey()
    }

    /**
     * Any keystore failure reads as no key, which leads save to generate a new one.
     */
    private fun existingKey(): SecretKey? = runCatching {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
    }.getOrNull()

    private fun newKey(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        // The key is limited to GCM with no padding, matching the "AES/GCM/NoPadding"
        // transformation used above.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun deleteKey() {
        runCatching { KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(ALIAS) }
    }
}
