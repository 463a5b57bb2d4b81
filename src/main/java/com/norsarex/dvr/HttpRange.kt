/*
 * Maps a single-range HTTP Range header to a whole-body, partial or unsatisfiable answer for a
 * body of known size. Anything parse cannot read strictly falls back to the whole body, and
 * readable ranges are clamped into the file. Every number passes through toLongStrict.
 */
package com.norsarex.dvr

/**
 * Разбор заголовка HTTP `Range: bytes=...` для DVR-файлов (единственный диапазон).
 *
 * Поддерживаемые формы:
 *  - `bytes=a-b`   — часть с a по b (b усечётся до конца файла);
 *  - `bytes=a-`    — от a до конца файла;
 *  - `bytes=-n`    — последние n байт.
 *
 * [Result.Full] — заголовка нет/битый/несколько диапазонов. [Result.Unsatisfiable] — диапазон
 * целиком вне файла.
 */
object HttpRange {

    sealed class Result {
        /** Отдать всё тело. */
        object Full : Result()

        /** Часть файла, inclusive по обе стороны и в пределах [0, size-1]. */
        data class Part(val start: Long, val end: Long) : Result() {
            /**
             * Bounds are inclusive, so bytes 0-499 give length 500.
             */
            val length: Long get() = end - start + 1
        }

        /** Диапазон не пересекается с файлом. */
        object Unsatisfiable : Result()
    }

    /**
     * Разобрать [header] для тела длиной [size]. При `size == 0` разобранный диапазон даёт
     * [Result.Unsatisfiable]: на пустом теле любой Range невыполним.
     */
    fun parse(header: String?, size: Long): Result {
        if (header == null) return Result.Full
        val value = header.trim()
        // Единица диапазона — только `bytes`, сравнение регистронезависимое.
        if (!value.regionMatches(0, "bytes=", 0, 6, ignoreCase = true)) return Result.Full
        val spec = value.substring(6).trim()
        if (spec.isEmpty()) return Result.Full
        // Несколько диапазонов не поддерживаем — отдаём целиком.
        if (',' in spec) return Result.Full

        // Only the first dash splits the spec, so a second dash lands in last and fails strict
        // parsing.
        val dash = spec.indexOf('-')
        if (dash < 0) return Result.Full
        val first = spec.substring(0, dash).trim()
        val last = spec.substring(dash + 1).trim()

        return if (first.isEmpty()) {
            // bytes=-n — хвост из n байт.
            val suffix = toLongStrict(last) ?: return Result.Full
            if (suffix == 0L || size == 0L) return Result.Unsatisfiable
            // A suffix longer than the file covers all of it: with size 100, -500 gives 0-99 and
            // -30 gives 70-99.
            Result.Part((size - suffix).coerceAtLeast(0), size - 1)
        } else {
            val start = toLongStrict(first) ?: return Result.Full
            val end = if (last.isEmpty()) null else (toLongStrict(last) ?: return Result.Full)
            // Reversed bounds such as 500-100 count as unreadable and give Full, not
            // Unsatisfiable.
            if (end != null && end < start) return Result.Full
            if (start >= size) return Result.Unsatisfiable
            // An end past the file is cut to the last byte: with size 100, 50-999 gives 50-99.
            Result.Part(start, minOf(end ?: (size - 1), size - 1))
        }
    }

    /** Неотрицательное десятичное число: только цифры, не более 18 знаков. */
    private fun toLongStrict(s: String): Long? {
        // The 18-digit cap keeps toLong within Long range, so it never throws on overflow.
        if (s.isEmpty() || s.length > 18) return null
        for (c in s) if (c !in '0'..'9') return null
        return s.toLong()
    }
}
