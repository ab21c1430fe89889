/*
 * Defines the allowed auto-share intervals in seconds, each paired with a short label for a
 * picker. It also maps stored values, including older minute counts, onto that set. Helpers turn
 * an interval into a loop delay and into the texts for the confirmation message and the ongoing
 * notification.
 */
package com.zalririo.app.location

object AutoShareIntervals {
    const val OFF = 0
    const val LIVE = 20
    const val ONE_MINUTE = 60
    const val FIVE_MINUTES = 300
    const val FIFTEEN_MINUTES = 900
    const val THIRTY_MINUTES = 1800
    const val SIXTY_MINUTES = 3600

    val choices: List<Pair<Int, String>> = listOf(
        OFF to "Выкл",
        LIVE to "Live",
        ONE_MINUTE to "1 м",
        FIVE_MINUTES to "5 м",
        FIFTEEN_MINUTES to "15 м",
        THIRTY_MINUTES to "30 м",
        SIXTY_MINUTES to "60 м"
    )

    /**
     * Values already in the seconds set pass through unchanged. The minute counts 1, 5, 15, 30 and
     * 60 map to seconds, with 1 becoming LIVE, and anything else becomes OFF. The input 60 is
     * caught by the first check, so it stays ONE_MINUTE (60 seconds).
     */
    fun fromLegacyMinutesOrSeconds(value: Int): Int {
        if (value in setOf(OFF, LIVE, ONE_MINUTE, FIVE_MINUTES, FIFTEEN_MINUTES, THIRTY_MINUTES, SIXTY_MINUTES)) {
            return value
        }
        return when (value) {
            1 -> LIVE
            5 -> FIVE_MINUTES
            15 -> FIFTEEN_MINUTES
            30 -> THIRTY_MINUTES
            60 -> SIXTY_MINUTES
            else -> OFF
        }
    }

    /**
     * The interval is clamped to at least one second so the loop always waits. For example, 20
     * gives 20000 ms, and 0 or a negative value gives 1000 ms.
     */
    fun delayMs(seconds: Int): Long = seconds.coerceAtLeast(1) * 1000L

    fun successMessage(seconds: Int): String {
        return when (seconds) {
            OFF -> "Автоотправка локации выключена"
            LIVE -> "Live-режим: обновление каждые 20 секунд"
            ONE_MINUTE -> "Автоотправка каждую минуту"
            else -> "Автоотправка каждые ${seconds / 60} мин"
        }
    }

    fun notificationTitle(seconds: Int): String {
        return if (seconds == LIVE) "ZalriRio Live" else "ZalriRio делится локацией"
    }

    fun notificationText(seconds: Int): String {
        return when (seconds) {
            LIVE -> "Обновление каждые 20 секунд"
            ONE_MINUTE -> "Обновление каждую минуту"
            else -> "Обновление каждые ${seconds / 60} мин"
        }
    }

    fun isAllowed(seconds: Int): Boolean =
        seconds == OFF || seconds == LIVE || seconds == ONE_MINUTE || seconds == FIVE_MINUTES ||
            seconds == FIFTEEN_MINUTES || seconds == THIRTY_MINUTES || seconds == SIXTY_MINUTES
}
