/*
 * Holds the one shared StreamAgent and a user-agent string built lazily from fixed values plus the
 * device's OS release and model.
 */
package com.norsarex.player

import android.os.Build
import com.norsarex.dvr.LineCreds

/**
 * The App's single stream client. All engines read from the same string.
 */
object SmcStreamAgent {

    /**
     * The standard HTTP header name that carries userAgent.
     */
    const val HEADER = "User-Agent"

    /** Shared agent that recognises the line's hosts. */
    val shared: StreamAgent = StreamAgent { LineCreds.isVibezHost(it) }

    /** The App's single stream client name. */
    val userAgent: String by lazy { StreamAgent.build("2.0.15", 97, Build.VERSION.RELEASE, Build.MODEL) }
}
