/*
 * Classifies failed LIVE requests as line-limit hits and paces hand retries for them. A caller
 * passes each outcome through streak, waits retryDelayMs, and stops once givesUp is true. isLimit
 * needs both the address flag and a listed status, so a null status never counts as a limit.
 */
package com.norsarex.player

/**
 * What to do when a LIVE stream request dies with an HTTP status.
 *  » Line limit: HTTP 401/403/458/509 from the address. The line is retried by hand,
 *    waiting 2s, 4s, then 6s for every further try.
 *  » Anything else: the caller falls back to the normal Media3 loader retry.
 */
object LineLimitRule {

    /** Statuses treated as an account limit. */
    val STATUSES: Set<Int> = setOf(401, 403, 458, 509)

    /**
     * Streaks 1, 2 and 3 wait 2s, 4s and 6s. At streak 4, givesUp returns true for a live limit.
     */
    const val TRIES = 4

    /** True once a live stream has hit the limit TRIES times in a row. */
    fun givesUp(live: Boolean, limit: Boolean, streak: Int): Boolean = live && limit && streak >= TRIES

    /** Consecutive over limit failures; any other outcome clears it to 0. */
    fun streak(prevStreak: Int, limit: Boolean): Int = if (limit) prevStreak + 1 else 0

    /** Wait before a retry: 2s per streak step, capped at 6s. */
    fun retryDelayMs(streak: Int): Long = 2_000L * streak.coerceIn(1, 3)


    /** True when the error is an account limit on a LIVE stream that we will hand-schedule instead. */
    fun skipLoaderRetry(live: Boolean, httpStatus: Int?, address: Boolean): Boolean =
        live && isLimit(httpStatus, address)

    /**
     * Only an explicit limit status from the address is trusted as account state.
     */
    fun isLimit(httpStatus: Int?, address: Boolean): Boolean =
        address && httpStatus != null && httpStatus in STATUSES
}
