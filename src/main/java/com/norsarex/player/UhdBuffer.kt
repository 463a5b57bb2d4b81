/*
 * Tells an Ultra HD frame from a smaller one for the buffer policy.
 */
package com.norsarex.player

object UhdBuffer {
    /**
     * True when the longer side is at least 3840 or the shorter at least 2160; false when either
     * side is unknown (Format.NO_VALUE or not positive).
     */
    fun isUhd(width: Int, height: Int): Boolean =
        width > 0 && height > 0 && (maxOf(width, height) >= 3840 || minOf(width, height) >= 2160)
}
