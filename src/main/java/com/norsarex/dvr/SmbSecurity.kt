/*
 * Supplies SMBJ's SecurityProvider with in-process MD4, AES-CMAC, RC4 and an HMAC-SHA256
 * counter-mode KDF, picking each by a case-insensitive name match and passing any other digest,
 * MAC or cipher name to a JCE provider. Every getter returns a new object holding its own
 * unsynchronised state, which the caller drives as init, then update calls, then a finishing call.
 * Md4 and AesCmac buffer input and reset themselves after producing output, so one object can be
 * reused for the next message. AEAD requests always fail, and KDF/Counter/HMACSHA256 is the only
 * derivation function name accepted.
 */
package com.norsarex.dvr

import com.hierynomus.security.AEADBlockCipher
import com.hierynomus.security.Cipher
import com.hierynomus.security.DerivationFunction
import com.hierynomus.security.Mac
import com.hierynomus.security.MessageDigest
import com.hierynomus.security.SecurityException
import com.hierynomus.security.SecurityProvider
import com.hierynomus.security.jce.JceSecurityProvider
import com.hierynomus.security.jce.derivationfunction.CounterDerivationParameters
import com.hierynomus.security.jce.derivationfunction.DerivationParameters
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Security provider for SMBJ that supplies its own implementations of:
 *
 * - [Md4]: the MD4 message digest.
 * - [AesCmac]: the AES-CMAC message authentication code.
 * - [Rc4]: the RC4 stream cipher.
 * - [CounterKdf]: a counter-mode KDF under HMAC-SHA256.
 *
 * Everything else is handed to the JCE provider. SMB encryption is not supported.
 */
class SmbSecurity : SecurityProvider {

    /**
     * Receives every name not matched below; created once per provider.
     */
    private val jce = JceSecurityProvider()

    @Throws(SecurityException::class)
    override fun getDigest(name: String): MessageDigest {
        // Only MD4 is intercepted. Because case is ignored, "md4" matches too, while "SHA-256"
        // goes to the JCE.
        return if (name.equals("MD4", ignoreCase = true)) Md4() else jce.getDigest(name)
    }

    @Throws(SecurityException::class)
    override fun getMac(name: String): Mac {
        // The AesCmac returned is not keyed, so init must come before update or doFinal, which
        // otherwise throw IllegalStateException.
        return if (name.equals("AesCmac", ignoreCase = true) || name.equals("AES-CMAC", ignoreCase = true)) {
            AesCmac()
        } else {
            jce.getMac(name)
        }
    }

    @Throws(SecurityException::class)
    override fun getCipher(name: String): Cipher {
        return if (name.equals("RC4", ignoreCase = true) || name.equals("ARC4", ignoreCase = true)) {
            // The table is only filled by init, so a key must be set before update.
            Rc4()
        } else {
            jce.getCipher(name)
        }
    }

    @Throws(SecurityException::class)
    override fun getAEADBlockCipher(name: String): AEADBlockCipher {
        // Throws for every name, so anything that needs an AEAD cipher fails here.
        throw SecurityException("SMB encryption is not supported by this app")
    }

    @Throws(SecurityException::class)
    override fun getDerivationFunction(name: String): DerivationFunction {
        // Only the name is checked here; the parameters are checked later, in CounterKdf.init.
        if (!name.equals("KDF/Counter/HMACSHA256", ignoreCase = true)) {
            throw SecurityException("Unknown derivation function")
        }
        return CounterKdf()
    }

    /** MD4 message digest. */
    class Md4 : MessageDigest {

        /**
         * The four 32-bit chaining words, updated after each 64-byte block.
         */
        private val state = IntArray(4)
        /**
         * Bytes not yet compressed. blockLen stays between 0 and 63 between calls, because update
         * compresses and clears the block as soon as it reaches 64.
         */
        private val block = ByteArray(64)
        private var blockLen = 0
        /**
         * Counts every byte through update(Byte), padding included. digest reads it before
         * padding, so the length field counts message bytes only.
         */
        private var total = 0L
        /**
         * Scratch space for the 16 little-endian words of the current block, reused by process.
         */
        private val x = IntArray(16)

        init {
            reset()
        }

        override fun getDigestLength() = 16

        override fun reset() {
            // toInt keeps the bit pattern of constants above Int.MAX_VALUE.
            state[0] = 0x67452301.toInt()
            state[1] = 0xefcdab89.toInt()
            state[2] = 0x98badcfe.toInt()
            state[3] = 0x10325476
            blockLen = 0
            total = 0
        }

        override fun update(b: Byte) {
            block[blockLen++] = b
            total++
            if (blockLen == 64) {
                process(block, 0)
                blockLen = 0
            }
        }

        override fun update(bytes: ByteArray) {
            update(bytes, 0, bytes.size)
        }

        /**
         * Has no bounds check of its own. A bad offset or length throws on the array access, after
         * earlier bytes have already been absorbed.
         */
        override fun update(bytes: ByteArray, offset: Int, len: Int) {
            for (i in offset until offset + len) {
                update(bytes[i])
            }
        }

        override fun digest(): ByteArray {
            // For example, a 3-byte message gives 24.
            val bitLen = total * 8
            update(0x80.toByte())
            // Zero-pads to 56 held bytes, which leaves 8 for the length. With 60 input bytes, 0x80
            // makes 61, zeros fill to 64 (that block is compressed), and then 56 more zeros
            // follow.
            while (blockLen != 56) {
                update(0)
            }
            for (i in 0 until 8) {
                // Writes the 64-bit bit count little-endian. The eighth byte brings blockLen to
                // 64, which triggers the last compression.
                update((bitLen ushr (i * 8)).toByte())
            }
            val out = ByteArray(16)
            for (i in 0 until 4) {
                for (j in 0 until 4) {
                    // Each state word is written least significant byte first.
                    out[i * 4 + j] = (state[i] ushr (j * 8)).toByte()
                }
            }
            // Leaves the object ready for a new message; a finished digest cannot be continued.
            reset()
            return out
        }

        private fun process(buf: ByteArray, off: Int) {
            for (i in 0 until 16) {
                val o = off + i * 4
                // Reads the four bytes little-endian, masking each to stop sign extension.
                x[i] = (buf[o].toInt() and 0xff) or
                    ((buf[o + 1].toInt() and 0xff) shl 8) or
                    ((buf[o + 2].toInt() and 0xff) shl 16) or
                    ((buf[o + 3].toInt() and 0xff) shl 24)
            }
            var a = state[0]
            var b = state[1]
            var c = state[2]
            var d = state[3]

            fun f(x: Int, y: Int, z: Int) = (x and y) or (x.inv() and z)
            fun g(x: Int, y: Int, z: Int) = (x and y) or (x and z) or (y and z)
            fun h(x: Int, y: Int, z: Int) = x xor y xor z
            fun rl(v: Int, s: Int) = Integer.rotateLeft(v, s)

            // Round 1
            for (k in intArrayOf(0, 4, 8, 12)) {
                // Each pass takes the words k to k+3 in order, rotating the roles of a, d, c and
                // b, with shifts 3, 7, 11 and 19 and no added constant.
                a = rl(a + f(b, c, d) + x[k], 3)
                d = rl(d + f(a, b, c) + x[k + 1], 7)
                c = rl(c + f(d, a, b) + x[k + 2], 11)
                b = rl(b + f(c, d, a) + x[k + 3], 19)
            }
            // Round 2
            for (k in intArrayOf(0, 1, 2, 3)) {
                // Words are taken in column order k, k+4, k+8 and k+12, with shifts 3, 5, 9 and
                // 13.
                a = rl(a + g(b, c, d) + x[k] + 0x5a827999, 3)
                d = rl(d + g(a, b, c) + x[k + 4] + 0x5a827999, 5)
                c = rl(c + g(d, a, b) + x[k + 8] + 0x5a827999, 9)
                b = rl(b + g(c, d, a) + x[k + 12] + 0x5a827999, 13)
            }
            // Round 3
            for (k in intArrayOf(0, 2, 1, 3)) {
                // Taking k in the order 0, 2, 1, 3 visits the words 0,8,4,12, then 2,10,6,14, then
                // 1,9,5,13, then 3,11,7,15.
                a = rl(a + h(b, c, d) + x[k] + 0x6ed9eba1, 3)
                d = rl(d + h(a, b, c) + x[k + 8] + 0x6ed9eba1, 9)
                c = rl(c + h(d, a, b) + x[k + 4] + 0x6ed9eba1, 11)
                b = rl(b + h(c, d, a) + x[k + 12] + 0x6ed9eba1, 15)
            }

            // Int overflow gives the addition modulo 2^32 that chains one block to the next.
            state[0] += a
            state[1] += b
            state[2] += c
            state[3] += d
        }
    }

    /** RFC 4493 AES-CMAC, built on the JCE's AES/ECB and AES/CBC ciphers. */
    class AesCmac : Mac {

        /**
         * The key is kept so reset can re-initialise the CBC cipher. Both fields stay null until
         * init.
         */
        private var key: SecretKeySpec? = null
        private var cbc: javax.crypto.Cipher? = null
        private val k1 = ByteArray(16)
        private val k2 = ByteArray(16)
        /**
         * Holds back up to 16 bytes. The last block must be XORed with K1 or K2 in doFinal, so it
         * reaches the CBC cipher only once more input proves it is not last.
         */
        private val held = ByteArray(16)
        private var heldLen = 0

        override fun init(key: ByteArray) {
            if (key.size != 16 && key.size != 24 && key.size != 32) {
                throw SecurityException("AES-CMAC needs a 128, 192 or 256-bit key")
            }
            try {
                this.key = SecretKeySpec(key, "AES")
                // Encrypting one all-zero block under ECB gives L. K1 is L doubled, and K2 is K1
                // doubled.
                val ecb = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding")
                ecb.init(javax.crypto.Cipher.ENCRYPT_MODE, this.key)
                // Subkey "multiplication" is just a left shift and a conditional XOR
                shiftXor(ecb.doFinal(ByteArray(16)), k1)
                shiftXor(k1, k2)
                cbc = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding")
                // Must run after cbc is assigned, since reset keys the CBC cipher with a zero IV.
                reset()
            } catch (e: SecurityException) {
                // The class's own SecurityException passes through unchanged, and JCE failures are
                // wrapped, so callers only ever see SecurityException.
                throw e
            } catch (e: Exception) {
                throw SecurityException(e)
            }
        }

        /** out = input << 1, xored with 0x87 if the top bit of input was set */
        private fun shiftXor(input: ByteArray, out: ByteArray) {
            var carry = 0
            // Goes from the last byte to the first, so each byte picks up the top bit of the byte
            // after it. For example, trailing bytes 01 80 become 03 00.
            for (i in 15 downTo 0) {
                val v = input[i].toInt() and 0xff
                out[i] = ((carry or (v shl 1)) and 0xff).toByte()
                carry = (v ushr 7) and 1
            }
            // input[0]'s top bit is the carry shifted out of the whole block, which decides
            // whether 0x87 is folded back in.
            if ((input[0].toInt() and 0x80) != 0) {
                out[15] = (out[15].toInt() xor 0x87).toByte()
            }
        }

        override fun update(b: Byte) {
            update(byteArrayOf(b), 0, 1)
        }

        override fun update(array: ByteArray) {
            update(array, 0, array.size)
        }

        override fun update(array: ByteArray, offset: Int, length: Int) {
            val cbc = cbc ?: throw IllegalStateException("AES-CMAC not initialised")
            // A zero or negative length is ignored and leaves held unchanged.
            if (length <= 0) return
            // The final block must be processed with doFinal, so hold the last
            // block back until we know whether more input follows
            var written = 0
            // Fills held first. With heldLen 10 and length 40, take is 6 and rest is 34.
            val take = minOf(16 - heldLen, length)
            System.arraycopy(array, offset, held, heldLen, take)
            heldLen += take
            written += take
            var rest = length - take
            if (rest == 0) return
            // held is definitely not the last block now, so push it through
            cbc.update(held, 0, 16, scratch, 0)
            heldLen = 0
            // Keep at least one block back for doFinal
            val whole = (rest - 1) / 16 * 16
            var done = 0
            while (done < whole) {
                // BULK is itself a multiple of 16, so each chunk is block-aligned and fits in
                // scratch.
                val chunk = minOf(whole - done, BULK)
                // The ciphertext is thrown away. Only the chaining value kept inside the cipher
                // matters.
                cbc.update(array, offset + written + done, chunk, scratch, 0)
                done += chunk
            }
            written += whole
            rest -= whole
            // rest is now between 1 and 16.
            System.arraycopy(array, offset + written, held, 0, rest)
            heldLen = rest
        }

        /**
         * Sink for intermediate ciphertext, sized for the largest chunk; it is set up at
         * construction, before any update.
         */
        private val scratch = ByteArray(BULK)

        override fun doFinal(): ByteArray {
            val cbc = cbc ?: throw IllegalStateException("AES-CMAC not initialised")
            val last = ByteArray(16)
            // Only exactly 16 held bytes count as complete. An empty message lands in the else
            // branch and becomes 0x80 followed by 15 zeros, XORed with K2.
            if (heldLen == 16) {
                // Complete final block: xor in K1
                for (i in 0 until 16) last[i] = (held[i].toInt() xor k1[i].toInt()).toByte()
            } else {
                // Incomplete final block: pad with 0x80 then 0s, xor in K2
                System.arraycopy(held, 0, last, 0, heldLen)
                last[heldLen] = 0x80.toByte()
                for (i in 0 until 16) last[i] = (last[i].toInt() xor k2[i].toInt()).toByte()
            }
            // Encrypts the last block through the CBC chain; its 16-byte ciphertext is the tag.
            val mac = cbc.doFinal(last)
            reset()
            return mac
        }

        override fun reset() {
            heldLen = 0
            // A zero IV restarts the CBC chain under the same key. Before init, cbc is null and
            // only heldLen is cleared.
            cbc?.init(javax.crypto.Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(16)))
        }

        private companion object {
            const val BULK = 64 * 1024
        }
    }

    /**
     * NIST SP 800-108 counter-mode KDF under HMAC-SHA256: each block is the
     * big-endian counter followed by the fixed suffix.
     */
    class CounterKdf : DerivationFunction {

        private var mac: javax.crypto.Mac? = null
        private var suffix: ByteArray = byteArrayOf()
        private var counterBytes = 4

        @Throws(SecurityException::class)
        override fun init(parameters: DerivationParameters) {
            val params = parameters as? CounterDerivationParameters
                ?: throw SecurityException("Counter-mode parameters required")
            // Allows 8, 16, 24 or 32 bits; for example, 32 gives counterBytes 4.
            if (params.counterLength <= 0 || params.counterLength > 32 || params.counterLength % 8 != 0) {
                throw SecurityException("Unsupported counter length")
            }
            counterBytes = params.counterLength / 8
            // A null suffix is treated as empty.
            suffix = params.fixedCounterSuffix ?: byteArrayOf()
            try {
                val instance = javax.crypto.Mac.getInstance("HmacSHA256")
                // The seed is the HMAC key.
                instance.init(SecretKeySpec(params.seed, "HmacSHA256"))
                mac = instance
            } catch (e: Exception) {
                throw SecurityException(e)
            }
        }

        override fun generateBytes(out: ByteArray, outOff: Int, len: Int): Int {
            val mac = mac ?: throw IllegalStateException("KDF not initialised")
            var produced = 0
            // The counter restarts at 1 on every call, so two calls with the same length return
            // the same bytes.
            var counter = 1L
            while (produced < len) {
                // Writes the counter big-endian in counterBytes bytes; with 4 bytes, counter 1
                // becomes 00 00 00 01.
                for (i in counterBytes - 1 downTo 0) {
                    mac.update((counter ushr (i * 8)).toByte())
                }
                mac.update(suffix)
                // javax.crypto.Mac.doFinal also resets the MAC for the next block and keeps its
                // key.
                val block = mac.doFinal()
                // Each block gives 32 bytes; len 40 takes 32 bytes and then 8 from a second block.
                val copy = minOf(block.size, len - produced)
                System.arraycopy(block, 0, out, outOff + produced, copy)
                produced += copy
                counter++
            }
            // A len of zero or less writes nothing.
            return len
        }
    }

    /** Plain RC4 stream cipher. */
    class Rc4 : Cipher {

        /**
         * s is the permutation. i and j carry over between update calls, so the keystream
         * continues across calls. keyed holds s as init set it up from the key, for reset.
         */
        private val s = IntArray(256)
        private val keyed = IntArray(256)
        private var i = 0
        private var j = 0

        @Throws(SecurityException::class)
        override fun init(cryptMode: Cipher.CryptMode, bytes: ByteArray) {
            if (bytes.isEmpty() || bytes.size > 256) {
                throw SecurityException("RC4 key must be 1 to 256 bytes")
            }
            // cryptMode is ignored, because encryption and decryption are the same XOR.
            for (n in 0 until 256) s[n] = n
            var jj = 0
            for (n in 0 until 256) {
                // Key bytes repeat cyclically; with a 5-byte key, n = 7 uses key byte 2.
                jj = (jj + s[n] + (bytes[n % bytes.size].toInt() and 0xff)) and 0xff
                val tmp = s[n]; s[n] = s[jj]; s[jj] = tmp
            }
            s.copyInto(keyed)
            i = 0
            j = 0
        }

        override fun update(input: ByteArray, inOff: Int, bytes: Int, out: ByteArray, outOff: Int): Int {
            for (n in 0 until bytes) {
                i = (i + 1) and 0xff
                j = (j + s[i]) and 0xff
                val tmp = s[i]; s[i] = s[j]; s[j] = tmp
                // Each input byte is read before its output slot is written, so input and output
                // may be the same array at the same offset.
                out[outOff + n] = (input[inOff + n].toInt() xor s[(s[i] + s[j]) and 0xff]).toByte()
            }
            return bytes
        }

        override fun reset() {
            // s goes back to the state set up from the key and the indices to 0, so the keystream
            // starts again as after init.
            keyed.copyInto(s)
            i = 0
            j = 0
        }

        /**
         * Returns 0 because no bytes are written.
         */
        override fun doFinal(out: ByteArray, outOff: Int): Int {
            // A stream cipher has nothing left to flush
            return 0
        }
    }
}
