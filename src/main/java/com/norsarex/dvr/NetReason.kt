/*
 * Fixed lowercase string codes, one per failure reason, held as compile-time constants.
 */
package com.norsarex.dvr

object NetReason {
    const val AUTH = "auth"
    const val READ_ONLY = "read_only"
    const val NO_SHARE = "no_share"
    const val NO_FOLDER = "no_folder"
    const val UNREACHABLE = "unreachable"
    const val ERROR = "error"
}
