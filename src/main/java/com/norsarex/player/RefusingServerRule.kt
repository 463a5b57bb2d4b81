/*
 * Classifies live failures on the bare address whose status lies outside LineLimitRule.STATUSES.
 * With the address flag set, every non-null status therefore belongs to exactly one of the two
 * rules. The streak and retryDelayMs functions then pace the hand retries.
 */
package com.norsarex.player

/**
 * What to do when a LIVE stream request on the BARE ADDRESS fails with a status
 * that is not a line limit. Such failures are retried by hand instead of by Media3.
 */
object RefusingServerRule {

    /** True when a live source failure should use the quick path instead of Media3's loader retry. */
    fun skipLoaderRetry(live: Boolean, httpStatus: Int?, address: Boolean): Boolean =
        live && isRefusal(httpStatus, address)

    /**
     * Backoff: 1s, 2s, 4s, 8s, then 15s flat from the fifth refusal on.
     */
    fun retryDelayMs(streak: Int): Long =
        if (streak >= 5) MAX_GAP_MS else 1_000L shl (streak - 1).coerceIn(0, 3)

    /**
     * Flat gap from the fifth refusal onward. Streak 4 gives 1000 shl 3 = 8s, and streak 0 clamps
     * to 1s.
     */
    const val MAX_GAP_MS = 15_000L

    /** Consecutive refusals; anything else clears it. */
    fun streak(prevStreak: Int, refusal: Boolean): Int =
        if (refusal) prevStreak + 1 else 0

    /**
     * LineLimitRule owns its statuses, so this rule only takes the ones outside LineLimitRule.STATUSES.
     */
    fun isRefusal(httpStatus: Int?, address: Boolean): Boolean =
        address && httpStatus != null && httpStatus !in LineLimitRule.STATUSES
}
