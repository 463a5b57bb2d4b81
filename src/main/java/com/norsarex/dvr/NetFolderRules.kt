package com.norsarex.dvr

/**
 * The pure rules for the SMB network destination (Settings > Network).
 * Everything that decides what may be typed and what a parsed address
 * means lives here, side-effect free and unit-testable on the JVM.
 */
object NetFolderRules {

    /** Default folder on the share. */
    const val DEFAULT_FOLDER = "Snow Media Recordings"

    /** SMB port used when no port is given. */
    const val DEFAULT_PORT = 445

    private val HOST_NAME = Regex("[A-Za-z0-9._-]+")
    private val IPV6 = Regex("[0-9A-Fa-f:.]+")
    private const val BAD_SHARE_CHARS = "\"/\\[]:|<>+=;,*?"
    internal const val BAD_NAME_CHARS = "<>:\"/\\|?*"
    private val IPV4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")

    /** A parsed computer address. [port] is always concrete (445 when
     *  no port was given). */
    data class HostPort(val host: String, val port: Int)

    /**
     * Parse the Computer-to-store field: a host with optional port.
     * Accepts a bare name or address, "host:port", a bracketed IPv6
     * ("[fe80::1]:445") and a bare IPv6 literal. A pasted path keeps only
     * the host. Returns null when the text is not a usable address
     * (including an out-of-range port).
     */
    fun parseHost(raw: String?): HostPort? {
        var s = raw?.trim().orEmpty()
        if (s.startsWith("smb://", ignoreCase = true)) s = s.substring(6)
        s = s.trimStart('/', '\\')
        val slash = s.indexOfAny(charArrayOf('/', '\\'))
        if (slash >= 0) s = s.substring(0, slash)
        if (s.isEmpty()) return null

        var port = DEFAULT_PORT
        if (s.startsWith('[')) {
            // [IPv6] or [IPv6]:port.
            val close = s.indexOf(']')
            if (close < 0) return null
            val host = s.substring(1, close)
            val rest = s.substring(close + 1)
            port = when {
                rest.isEmpty() -> DEFAULT_PORT
                rest.startsWith(":") -> rest.substring(1).toIntOrNull() ?: return null
                else -> return null
            }
            // Only an IPv6 literal belongs inside the brackets.
            if (!IPV6.matches(host) || !host.contains(':')) return null
            s = host
        } else {
            // `host:port` has at most one colon; more colons means a bare
            // IPv6 literal, which keeps the default port.
            val colons = s.count { it == ':' }
            if (colons > 1) {
                if (!IPV6.matches(s)) return null
            } else {
                val colon = s.indexOf(':')
                val host = if (colon >= 0) s.substring(0, colon) else s
                if (colon >= 0) {
                    port = s.substring(colon + 1).toIntOrNull() ?: return null
                }
                if (!HOST_NAME.matches(host) || host.contains("..")) return null
                s = host
            }
        }
        return port.takeIf { it in 1..65535 }?.let { HostPort(s, it) }
    }

    /** How a host field reads back out (a non-default port is appended,
     *  with an IPv6 host bracketed). */
    fun displayHost(host: String, port: Int): String {
        val h = if (host.contains(':')) "[$host]" else host
        return if (port != DEFAULT_PORT) "$h:$port" else host
    }

    /**
     * Clean a pasted share name: trim it and its surrounding characters.
     * Returns null for names that are empty, longer than 80 characters,
     * or contain control or disallowed characters.
     */
    fun cleanShare(raw: String?): String? {
        val s = raw?.trim().orEmpty().trim('/', '\\').trim()
        if (s.isEmpty() || s.length > 80) return null
        if (s.any { it.code < 0x20 || it in BAD_SHARE_CHARS }) return null
        return s
    }

    /**
     * Clean a folder path ON the share. Always relative to the share,
     * and always confined to it: a folder is a list of plain names joined
     * with `/`. `.` and `..` segments are REJECTED (whole-path null), never
     * silently dropped. Empty segments are skipped. A null field falls back
     * to [DEFAULT_FOLDER]; more than 16 segments is rejected.
     */
    fun cleanFolder(raw: String?): String? {
        if (raw == null) return DEFAULT_FOLDER
        val parts = ArrayList<String>()
        for (piece in raw.split('/', '\\')) {
            val s = piece.trim().trimEnd('.', ' ')
            if (s.isEmpty()) {
                if (piece.trim() == "." || piece.trim() == "..") return null
                continue
            }
            if (s == "." || s == "..") return null
            if (s.length > 200 || s.any { it.code < 0x20 || it in BAD_NAME_CHARS }) return null
            parts.add(s)
        }
        if (parts.size > 16) return null
        return parts.joinToString("/")
    }

    /**
     * Split a pasted DOMAIN\user into (domain, user) — the one-field
     * Username convention Windows itself understands. A plain name has
     * an empty domain.
     */
    fun splitUser(raw: String?): Pair<String, String> {
        val s = raw?.trim().orEmpty()
        val i = s.indexOf('\\')
        return if (i >= 0) s.substring(0, i).trim() to s.substring(i + 1).trim() else "" to s
    }

    /** Rejoin domain and user for storage and for the SMB login. */
    fun joinUser(domain: String, user: String): String =
        if (domain.isNotEmpty()) "$domain\\$user" else user

    /** Stable folder id: host:port, share, folder and DOMAIN\user,
     *  lowercased. The password is not part of it. */
    fun key(host: String, port: Int, share: String, folder: String,
            domain: String, user: String): String =
        "${host.lowercase()}:$port/${share.lowercase()}/${folder.lowercase()}|${domain.lowercase()}\\${user.lowercase()}"

    /** True when [a] has the same host, port and DOMAIN\user as the given
     *  connection coordinates (case-insensitive, port exact). */
    fun sameLogin(
        a: NetFolder,
        host: String, port: Int, domain: String, user: String,
    ): Boolean = a.host.equals(host, true) && a.port == port
        && a.domain.equals(domain, true) && a.user.equals(user, true)

    /**
     * Relative SMB file path for a recording on the share
     * ("<folder>\<name>", backslash separators, no leading slash).
     */
    fun smbPath(folder: String, name: String = ""): String =
        folder.split('/', '\\').filter { it.isNotEmpty() }.joinToString("\\")
            .let { if (name.isEmpty()) it else if (it.isEmpty()) name else "$it\\$name" }

    /** The URL of [name] inside the configured folder: [smbRoot] plus the name. */
    fun smbUrl(f: NetFolder, name: String): String = smbRoot(f) + name

    /** Invert [smbUrl]: the recording name when [path] starts with the
     *  configured folder's prefix (case-insensitive) and the rest is a
     *  recording name, else null. */
    fun nameFromSmbUrl(f: NetFolder, path: String): String? {
        val prefix = smbRoot(f)
        if (!path.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true)) return null
        val name = path.substring(prefix.length)
        return name.takeIf { NetPathGuard.isRecordingName(it) }
    }

    /** The URL prefix of the configured folder on the share: `smb://`, host (IPv6
     *  bracketed, non-default port appended), share, then each folder
     *  segment followed by `/`. A folder of "" yields a trailing "/share/". */
    fun smbRoot(f: NetFolder): String {
        val host = if (f.host.contains(':')) "[${f.host}]" else f.host
        val hp = if (f.port != DEFAULT_PORT) "$host:${f.port}" else host
        val rel = f.folder.split('/', '\\').filter { it.isNotEmpty() }
            .joinToString("") { "$it/" }
        return "smb://$hp/${f.share}/$rel"
    }

    /** The friendly folder label: the computer's short name (the part
     *  before the first dot; an address or empty name stays as-is),
     *  followed by the share in parentheses. */
    fun label(computer: String, share: String): String {
        val host = computer.trim().let {
            if (isAddress(it) || it.isEmpty()) it else it.substringBefore('.')
        }
        return "$host ($share)"
    }

    /** True when [host] is a numeric address (IPv4 or IPv6) rather
     *  than a computer name. */
    fun isAddress(host: String): Boolean =
        IPV4.matches(host) || host.contains(':')
}
