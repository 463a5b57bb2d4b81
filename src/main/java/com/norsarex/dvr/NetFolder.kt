/*
 * Holds the host, share, folder and login fields for one SMB upload destination.
 */
package com.norsarex.dvr

// An upload target folder inside an SMB share.
data class NetFolder(
    val host: String,
    val port: Int,
    val share: String,
    val folder: String,
    val domain: String,
    val user: String,
    val label: String
) {
    /**
     * Recomputed on every read. Label is not passed in, so it never changes the key.
     */
    val key: String
        get() = NetFolderRules.key(host, port, share, folder, domain, user)
}
