/*
 * Plays the part of the recorder, which this project does not hold, for the examples and tests:
 * writes one spool chunk per entry of chunks the way a recorder does, then waits for the upload.
 */
package com.norsarex

import android.content.Context
import com.norsarex.dvr.NetRecordings
import com.norsarex.dvr.NetSpool
import com.norsarex.dvr.NetUploader
import com.norsarex.dvr.RecordingService

object RecorderPart {

    fun record(ctx: Context, id: String, name: String, startedAt: Long, chunks: List<ByteArray>): NetRecordings.Target {
        val target = NetRecordings.prepare(ctx, id, name)!!
        RecordingService.jobs[id] = startedAt
        var chunk = target.firstChunk
        chunk.parentFile!!.mkdirs()
        chunk.writeBytes(chunks[0])
        NetRecordings.began(ctx, id, target.name, chunk, "one.tv", startedAt, null, name)
        for (data in chunks.drop(1)) {
            chunk = NetSpool.next(chunk)
            NetUploader.writingChunk(id, NetSpool.chunkIndex(chunk.name)!!)
            chunk.writeBytes(data)
        }
        RecordingService.jobs.remove(id)
        NetRecordings.ended(ctx, id)
        val until = System.currentTimeMillis() + UPLOAD_WAIT_MS
        while (NetSpool.dir(ctx, id).exists()) {
            check(System.currentTimeMillis() < until) { "upload of $id did not finish" }
            Thread.sleep(50)
        }
        return target
    }

    private const val UPLOAD_WAIT_MS = 20_000L
}
