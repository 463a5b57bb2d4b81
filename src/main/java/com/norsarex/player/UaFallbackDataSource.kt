/*
 * Wraps an HttpDataSource so that opening a stream goes through a StreamAgent, which gets
 * callbacks to judge failures, read their HTTP status, notice thread interruption and make each
 * open attempt with a chosen User-Agent. Each attempt sets or clears the User-Agent header on the
 * same upstream source before opening it, and reads, closes, headers and listeners then use
 * whatever connection the last attempt left. The nested Factory wraps each upstream source it
 * creates with the shared agent.
 */
package com.norsarex.player

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * [HttpDataSource] that opens through [StreamAgent]: each attempt either sends
 * the app's own User-Agent ([StreamAgent.Agent.OWN]) or clears it so the
 * library default goes out. Everything else is forwarded to [upstream].
 */
@OptIn(UnstableApi::class)
class UaFallbackDataSource(
    private val upstream: HttpDataSource,
    private val agent: StreamAgent = SmcStreamAgent.shared,
    // Read on every open, so a changed user agent reaches the next opened stream.
    private val userAgent: () -> String = { SmcStreamAgent.userAgent },
) : HttpDataSource {
    override fun open(dataSpec: DataSpec): Long {
        // Counts attempts within this one open call, so only attempts after the first close a
        // connection an earlier attempt may have left open.
        var tries = 0
        // Whatever the agent returns becomes the open length; the companion's retryable and
        // statusOf tell it which IOExceptions merit another attempt and what status they carried.
        return agent.open(
            address = dataSpec.uri.toString(),
            retryable = ::retryable,
            statusOf = ::statusOf,
            stopped = { Thread.currentThread().isInterrupted },
            attempt = {
                // Attempts after the first close the previous connection before re-opening.
                if (tries++ > 0) closeQuietly()

                if (it == StreamAgent.Agent.OWN) {
                    upstream.setRequestProperty(SmcStreamAgent.HEADER, userAgent())
                } else {
                    // Explicit clear, so the request leaves with the library's default agent.
                    upstream.clearRequestProperty(SmcStreamAgent.HEADER)
                }

                upstream.open(dataSpec)
            },
        )
    }

    // Only IOExceptions from closing are swallowed, so a failed close does not stop the next
    // attempt from opening.
    private fun closeQuietly() {
        try {
            upstream.close()
        } catch (_: IOException) {
            // ignored
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstream.read(buffer, offset, length)

    override fun close() = upstream.close()

    override fun getUri(): Uri? = upstream.uri
    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders
    override fun getResponseCode(): Int = upstream.responseCode

    override fun addTransferListener(transferListener: TransferListener) =
        upstream.addTransferListener(transferListener)

    // Request properties go to the upstream source that [open] uses.
    override fun setRequestProperty(name: String, value: String) =
        upstream.setRequestProperty(name, value)

    override fun clearRequestProperty(name: String) = upstream.clearRequestProperty(name)
    override fun clearAllRequestProperties() = upstream.clearAllRequestProperties()

    companion object {
        /** Whether a failed open is worth another attempt: an error status
         *  ([StreamAgent.errorStatus]) or a failed connection that was dropped
         *  before any answer ([StreamAgent.droppedBeforeAnswer]). */
        fun retryable(e: IOException): Boolean {
            // An HTTP status answer is decided wholly by StreamAgent.errorStatus on its response
            // code; no further checks run for it.
            if (e is HttpDataSource.InvalidResponseCodeException)
                return StreamAgent.errorStatus(e.responseCode)
            if (e is HttpDataSource.HttpDataSourceException &&
                e.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN
            ) {
                // An open-time failure counts only when its reason is a failed network connection
                // and StreamAgent.droppedBeforeAnswer confirms it; other reasons fall through to
                // false.
                if (e.reason ==
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED &&
                    StreamAgent.droppedBeforeAnswer(e)
                ) return true
            }
            // Read- and close-type HTTP errors and any other IOException are never retryable.
            return false
        }

        // Gives a status only for invalid-response-code errors, and null for connection failures
        // and every other IOException.
        fun statusOf(e: IOException): Int? =
            (e as? HttpDataSource.InvalidResponseCodeException)?.responseCode

    }

    class Factory(
        private val upstream: HttpDataSource.Factory,
        private val agent: StreamAgent = SmcStreamAgent.shared,
    ) : DataSource.Factory {
        /**
         * Each call wraps a new source from the upstream factory with the shared agent, while the
         * user-agent supplier keeps its default.
         */
        override fun createDataSource(): DataSource =
            UaFallbackDataSource(upstream.createDataSource(), agent = agent)
    }
}
