/*
 * Small rules about the line's addresses: URL component encoding for play links, and whether a
 * stream address belongs to the line's hosts.
 */
package com.norsarex.dvr

import java.net.URL

object LineCreds {
    private const val HEX = "0123456789ABCDEF"
    private const val UNRESERVED = "-_.!~*'()"
    private const val LINE_LABEL = "vibez"

    /** Percent-encodes UTF-8 bytes as the web's encodeURIComponent does. */
    fun encodeUriComponent(s: String): String {
        val out = StringBuilder(s.length)
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xff
            val ch = c.toChar()
            if (c < 0x80 && (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in UNRESERVED)) {
                out.append(ch)
            } else {
                out.append('%').append(HEX[c shr 4]).append(HEX[c and 0xf])
            }
        }
        return out.toString()
    }

    /** True when the URL's host name carries the line's label. */
    fun isVibezHost(address: String): Boolean {
        val host = runCatching { URL(address).host }.getOrNull() ?: return false
        return host.lowercase().split('.').contains(LINE_LABEL)
    }
}
