/*
 * Chooses whether a stream request goes out under the own or the default identity, retries once
 * with the default identity after a retryable failure, and records per-host outcomes in bounded
 * access-ordered maps. In open, ownFirst is checked first, then any proven identity in good, and
 * only then is OWN tried. After a failure, the stop, interruption and retryable checks run before
 * the spent map grants the one fallback allowed for each channel key. All three maps are read and
 * written only while holding the instance lock, and the companion builds the agent string,
 * classifies dropped streams and derives the hashed keys.
 */
package com.norsarex.player

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.BindException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.SSLException

/**
 * Decides which identity a stream request goes out under, and tries the other
 * one when the first is refused to open the stream.
 *
 * Where [ownFirst] allows it, the request first goes out under the app's own
 * identity. If that attempt fails with a retryable error, the default identity
 * is tried once per channel. Whichever identity succeeds first on a host is
 * cached for that host.
 *
 * All caches are size-limited LRU maps keyed by short hashes.
 */
class StreamAgent(
    private val maxKeys: Int = MAX_KEYS,
    private val ownFirst: (String) -> Boolean = { true },
) {

    /** The identity a stream request went out under. */
    enum class Agent(val label: String) {
        OWN("own"),
        DEFAULT("default"),
    }

    /** An attempt ended before the upstream answered. */
    class Dropped(message: String) : IOException(message)

    // Maps a host key to the first identity that completed an attempt on that host; learn never
    // overwrites an entry that is present.
    private val good = lru<Agent>()
    // Maps a host key to the identity of the latest attempt, written before the attempt runs, so
    // it also reflects attempts that failed.
    private val last = lru<Agent>()
    // Channel keys whose single fallback has been used up; only the presence of a key matters.
    private val spent = lru<Boolean>()

    // The true flag makes iteration follow access order, so a plain get also refreshes an entry;
    // with maxKeys 256, inserting a 257th distinct key evicts the least recently touched one.
    private fun <V> lru() = object : LinkedHashMap<String, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?) =
            size > maxKeys
    }

    /** The identity proven to open streams on this host, or null if none is known yet. */
    fun knownFor(address: String): Agent? {
        val key = hostKeyOf(address) ?: return null
        return synchronized(this) { good[key] }
    }

    /**
     * The identity proven for this host, else the one the last request to this
     * host went out under, or null if nothing was tried yet.
     */
    fun usedFor(address: String): Agent? {
        val key = hostKeyOf(address) ?: return null
        return synchronized(this) { good[key] ?: last[key] }
    }

    /**
     * Run [attempt] under the identity preferred for [address], falling back once
     * per channel to the default identity when a retryable error ends the first
     * try. Each attempt must reset whatever state it touches between attempts.
     */
    fun <T> open(
        address: String,
        retryable: (IOException) -> Boolean,
        statusOf: (IOException) -> Int? = { null },
        stopped: () -> Boolean = { false },
        attempt: (Agent) -> T,
    ): T {
        // An address without a host cannot be keyed, so it runs under the default identity with
        // nothing recorded and no fallback.
        val key = hostKeyOf(address) ?: return attempt(Agent.DEFAULT)
        // Only last is updated on this path, so a success here never puts DEFAULT into good.
        if (!ownFirst(address)) {
            note(key, Agent.DEFAULT)
            return attempt(Agent.DEFAULT)
        }
        // A proven identity is used without any fallback, and its entry stays in place even if
        // this attempt fails.
        val known = synchronized(this) { good[key] }
        if (known != null) {
            note(key, known)
            return attempt(known)
        }
        val channel = channelKeyOf(address)
        // The attempt is noted before it runs, so usedFor reports OWN even while it is still in
        // progress.
        note(key, Agent.OWN)
        return try {
            attempt(Agent.OWN).also { learn(key, Agent.OWN) }
        } catch (e: IOException) {
            // Each of these exits rethrows the original error and leaves the channel's fallback
            // unused.
            if (stopped() || e is InterruptedIOException || !retryable(e)) throw e
            // The check and the mark happen in one locked step, so two concurrent failures on one
            // channel cannot both fall back. The mark stays until clear or eviction, even if the
            // fallback fails, and a null channel key gets no fallback.
            val rescueFree = synchronized(this) {
                if (channel != null && channel !in spent) {
                    spent[channel] = true; true
                } else {
                    false
                }
            }
            if (!rescueFree) throw e
            note(key, Agent.DEFAULT)
            try {
                attempt(Agent.DEFAULT).also { learn(key, Agent.DEFAULT) }
            } catch (e2: IOException) {
                // If a stop is requested during the fallback, its own error is thrown instead of
                // the picked one.
                if (stopped()) throw e2
                // Both identities failed: report the first error, unless only
                // the second one carries a status code
                throw pick(e, e2, statusOf)
            }
        }
    }

    private fun note(key: String, agent: Agent) = synchronized(this) { last[key] = agent }

    private fun learn(key: String, agent: Agent) {
        synchronized(this) {
            // The first success wins: a later success under another identity does not replace the
            // stored one.
            if (key !in good) good[key] = agent
        }
    }

    /** Forget everything learned about hosts and identities. */
    fun clear() = synchronized(this) {
        good.clear()
        last.clear()
        spent.clear()
    }

    companion object {
        private const val HEX = "0123456789abcdef"

        /** Default cap on the number of entries in each LRU cache. */
        const val MAX_KEYS = 256

        /** Product name at the start of the agent string. */
        const val PRODUCT = "NorsaRexCenter"

        private const val MAX_VERSION = 16
        private const val MAX_RELEASE = 12
        private const val MAX_MODEL = 32

        /**
         * With first carrying no status and second carrying 403, second is returned; when both or
         * neither carry a status, first is returned.
         */
        fun pick(first: IOException, second: IOException, statusOf: (IOException) -> Int?): IOException =
            if (statusOf(first) == null && statusOf(second) != null) second else first

        /** Hard cap on the whole agent string. */
        const val MAX_LENGTH = 120

        // Product and version, build number, OS release and device model,
        // each cleaned and capped.
        fun build(versionName: String?, versionCode: Int, release: String?, model: String?): String {
            // clean only emits single spaces between words, so this joins them: "1.2 beta" becomes
            // "1.2-beta".
            val version = clean(versionName, MAX_VERSION).replace(' ', '-').ifEmpty { "0" }
            val osVersion = clean(release, MAX_RELEASE).ifEmpty { "unknown" }
            val device = clean(model, MAX_MODEL).ifEmpty { "unknown" }
            // With every part at its cap and a ten-digit build number, the string is 106
            // characters long.
            return "$PRODUCT/$version (b${versionCode.coerceAtLeast(0)}; SMC; Android $osVersion; $device)"
                .take(MAX_LENGTH)
        }

        // Keeps printable ASCII only. Spaces, parentheses, semicolons, tabs and
        // line breaks act as separators: a single space is put back only when a
        // character follows it, so there is no leading or repeated space. Other
        // characters are dropped without a trace.
        fun clean(raw: String?, max: Int): String {
            if (raw == null) return ""
            val out = StringBuilder(minOf(raw.length, max + 1))
            var trailingSpace = false
            for (ch in raw) {
                val unusable = ch == ' ' || ch == '(' || ch == ')' || ch == ';' ||
                    ch == '\t' || ch == '\n' || ch == '\r'
                if (unusable) {
                    trailingSpace = true
                    continue
                }
                if (ch !in ' '..'~') continue
                // A pending separator is emitted only after some output exists, so leading
                // separators vanish and runs of separators collapse into one space.
                if (trailingSpace && out.isNotEmpty()) out.append(' ')
                trailingSpace = false
                out.append(ch)
                // Stop early instead of walking through an arbitrarily long string
                if (out.length >= max) break
            }
            // With max 3, "ab c" grows to "ab c", take gives "ab " and trimEnd leaves "ab".
            return out.toString().take(max).trimEnd()
        }

        /**
         * Did the stream die before the upstream answered? Walks up to eight
         * causes: a [Dropped] says yes; errors that only mean the host could not
         * be reached, and interruptions, say no. A socket error other than a
         * locally closed socket, or an end of stream, counts as dropped unless a
         * later cause says otherwise.
         */
        fun droppedBeforeAnswer(e: Throwable): Boolean {
            var cause: Throwable? = e
            var depth = 0
            var dropped = false
            // The walk stops after eight causes, so a longer chain is judged only on its first
            // eight links.
            while (cause != null && depth++ < 8) {
                // ConnectException, NoRouteToHostException, PortUnreachableException and
                // BindException are SocketException subclasses, so their branch must come before
                // the SocketException branch.
                when (cause) {
                    is Dropped -> return true
                    is SSLException,
                    is ConnectException,
                    is NoRouteToHostException,
                    is PortUnreachableException,
                    is BindException,
                    -> return false
                    // The attempt was interrupted or timed out: no verdict either
                    is InterruptedIOException -> return false
                    is SocketException -> {
                        // A socket error with no message counts as dropped.
                        val reason = cause.message?.lowercase().orEmpty()
                        if ("socket closed" in reason || "socket is closed" in reason) return false
                        // The walk continues, so a deeper unreachable-host cause can still turn
                        // the verdict to false.
                        dropped = true
                    }
                    is EOFException -> dropped = true
                }
                cause = cause.cause
            }
            return dropped
        }

        /**
         * Which container the URL addresses, or null when it says nothing usable.
         * Query and fragment are not part of the name.
         */
        fun formatOf(address: String): String? {
            val name = address.substringBefore('?').substringBefore('#').lowercase()
            return when {
                name.endsWith(".m3u8") -> "m3u8"
                name.endsWith(".ts") -> "ts"
                else -> null
            }
        }

        // Cache keys are short hashes rather than whole URLs.

        /** Hash of the lower-cased host, or null when the address has no host. */
        fun hostKeyOf(address: String): String? {
            // Malformed addresses and unknown protocols throw here and are treated as having no
            // host.
            val host = try {
                URL(address).host
            } catch (e: Exception) {
                null
            }
            if (host.isNullOrEmpty()) return null
            // Scheme and port are ignored, so http and https requests to the same host share one
            // host key.
            return hash(host.lowercase())
        }

        /**
         * Hash of host, port and path without its file extension; query and
         * fragment are left out. Null when the address has no host.
         */
        fun channelKeyOf(address: String): String? {
            val url = try {
                URL(address)
            } catch (e: Exception) {
                null
            } ?: return null
            if (url.host.isNullOrEmpty()) return null
            var path = url.path.orEmpty()
            val slash = path.lastIndexOf('/')
            val dot = path.lastIndexOf('.')
            // "/live/ch1.m3u8" and "/live/ch1.ts" both become "/live/ch1", so the two share one
            // fallback; in "/v1.2/live" the dot precedes the last slash and the path is kept.
            if (dot > slash) path = path.substring(0, dot)
            // An absent port gives -1, so an address with an explicit default port gets a
            // different key than the same address without one.
            return hash(url.host.lowercase() + ":" + url.port + path)
        }

        // First eight bytes of the SHA-256 digest as lower-case hex.
        private fun hash(value: String): String {
            // Only 64 bits of the digest are kept, and two values that share them share cache
            // entries.
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            val out = StringBuilder(16)
            for (i in 0 until 8) {
                val b = digest[i].toInt()
                // Masking with 0xff removes the sign extension of the byte before it is split into
                // its high and low nibbles.
                out.append(HEX[(b and 0xff) shr 4]).append(HEX[b and 0xf])
            }
            return out.toString()
        }

        /** Is an HTTP status a client or server error (4xx or 5xx)? */
        fun errorStatus(status: Int): Boolean = status in 400..599
    }
}
