/*
 * The recordings running now, as the recorder registers them, and the recorder's answer to a
 * (nearly) full share.
 */
package com.norsarex.dvr

import java.util.concurrent.ConcurrentHashMap

object RecordingService {
    /** Recording id to the time it started, in ms, while it runs. */
    val jobs = ConcurrentHashMap<String, Long>()

    fun isActive(id: String): Boolean = jobs.containsKey(id)

    /** The share is (nearly) full: the web layer re-reads the folder card, which shows no free space. */
    fun shareFull() = RecorderPlugin.emitChanged()
}
