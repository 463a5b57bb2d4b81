/*
 * The one check that a string is a plain recording file name on the share.
 */
package com.norsarex.dvr

object NetPathGuard {
    private const val MAX_NAME = 255

    /**
     * A single, non-blank name without separators, colons or control characters, not starting
     * with a dot (so probe files never count), ending in ".ts" ignoring case.
     */
    fun isRecordingName(name: String): Boolean =
        name.isNotBlank() && name.length <= MAX_NAME && !name.startsWith('.') &&
            name.none { it == '/' || it == '\\' || it == ':' || it.isISOControl() } &&
            name.endsWith(".ts", ignoreCase = true)
}
