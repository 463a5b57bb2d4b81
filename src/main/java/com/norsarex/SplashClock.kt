/*
 * Computes remaining splash time, clamped between zero and SHOW_MS.
 */
package com.norsarex

/**
 * Таймер скрытия загрузочного экрана через [SHOW_MS] после его показа.
 *
 * Чистая функция времени: остаток считается от момента показа.
 */
object SplashClock {

    /** Длительность показа заставки, мс. */
    const val SHOW_MS = 2500L

    /**
     * Example: shownAt 1000, now 2000 gives 1500; a clock earlier than shownAt gives SHOW_MS.
     */
    fun timeLeft(shownAt: Long, now: Long): Long =
        (SHOW_MS - (now - shownAt)).coerceIn(0L, SHOW_MS)
}
