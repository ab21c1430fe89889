/*
 * Turns server timestamp strings into Russian-language labels in the device's time zone: absolute
 * date and clock, chat list and day separator labels, last-seen and online status, and relative
 * "ago" text. Every formatter parses through parseInstant, which rewrites epoch numbers and spaces
 * into ISO form, trims overlong fractions and tries several ISO parsers before a zone-less UTC
 * fallback. Plain formatters return unparseable text unchanged, while the nullable variants fall
 * back to an empty string, offline text or false.
 */
package com.zalririo.app.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/** Форматирование времени в часовом поясе устройства. */
object DateTimeFormats {

    fun formatUpdatedAt(raw: String): String {
        val time = parseToLocalZone(raw) ?: return raw
        // Day, month and four-digit year, then the clock, all in the device zone.
        return "${formatDayMonthYear(time)} ${formatClock(time)}"
    }

    fun formatScheduledAt(raw: String): String = formatUpdatedAt(raw)

    fun formatChatListTime(raw: String): String {
        val time = parseToLocalZone(raw) ?: return raw
        val date = time.toLocalDate()
        // Today is taken in the default zone, the same one parseToLocalZone converts to, so the
        // calendar comparison matches.
        val today = ZonedDateTime.now().toLocalDate()
        return when (date) {
            today -> formatClock(time)
            today.minusDays(1) -> "вчера"
            else -> formatDayMonthYear(time)
        }
    }

    fun formatMessageTime(raw: String): String {
        val time = parseToLocalZone(raw) ?: return raw
        return formatClock(time)
    }

    /** Дата сообщения в локальной зоне устройства (для разделителей в ленте). */
    fun messageLocalDate(raw: String?): LocalDate? {
        // Null and blank input are screened here because parseToLocalZone takes a non-null string.
        if (raw.isNullOrBlank()) return null
        return parseToLocalZone(raw)?.toLocalDate()
    }

    /** Подпись дня над сообщениями: Сегодня, Вчера, дата. */
    fun formatChatDaySeparator(raw: String?): String {
        // A missing or unparseable time gives an empty label.
        val date = messageLocalDate(raw) ?: return ""
        val today = LocalDate.now()
        return when (date) {
            today -> "Сегодня"
            today.minusDays(1) -> "Вчера"
            else -> {
                val day = date.dayOfMonth
                val month = russianMonthGenitive(date.monthValue)
                // The year is added only for dates outside the current year.
                if (date.year == today.year) "$day $month" else "$day $month ${date.year}"
            }
        }
    }

    /**
     * Genitive month name for 1..12; any other number yields an empty string.
     */
    private fun russianMonthGenitive(month: Int): String = when (month) {
        1 -> "января"
        2 -> "февраля"
        3 -> "марта"
        4 -> "апреля"
        5 -> "мая"
        6 -> "июня"
        7 -> "июля"
        8 -> "августа"
        9 -> "сентября"
        10 -> "октября"
        11 -> "ноября"
        12 -> "декабря"
        else -> ""
    }

    fun formatLastSeen(raw: String?): String {
        if (raw.isNullOrBlank()) return "не в сети"
        val time = parseToLocalZone(raw) ?: return "не в сети"
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        // Negative when the timestamp lies in the future, which the under-five-minute branch then
        // reports as online.
        val minutesAgo = ChronoUnit.MINUTES.between(time, now)
        if (minutesAgo < 5) return "в сети"
        if (minutesAgo < 60) return "был(а) недавно"
        val date = time.toLocalDate()
        val today = now.toLocalDate()
        val clock = formatClock(time)
        return when (date) {
            today -> "был(а) сегодня в $clock"
            today.minusDays(1) -> "был(а) вчера в $clock"
            else -> "был(а) ${formatDayMonthYear(time)} в $clock"
        }
    }

    fun isOnline(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        val time = parseToLocalZone(raw) ?: return false
        val minutesAgo = ChronoUnit.MINUTES.between(time, ZonedDateTime.now(ZoneId.systemDefault()))
        // Unlike formatLastSeen, a future timestamp (negative minutes) does not count as online
        // here.
        return minutesAgo in 0..4
    }

    fun formatUpdatedRelative(raw: String): String {
        val time = parseToLocalZone(raw) ?: return raw
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        // Clamping to zero makes any future timestamp read as just now.
        val minutesAgo = ChronoUnit.MINUTES.between(time, now).coerceAtLeast(0)
        return when {
            minutesAgo < 1 -> "только что"
            minutesAgo < 60 -> "$minutesAgo мин назад"
            // Integer division: 150 minutes gives 2 hours.
            minutesAgo < 24 * 60 -> "${minutesAgo / 60} ч назад"
            else -> {
                // From one day on, the count switches to calendar days between local dates, so 30
                // hours ago across two midnights gives 2 days.
                val days = ChronoUnit.DAYS.between(time.toLocalDate(), now.toLocalDate())
                when {
                    days <= 1 -> "вчера"
                    days < 7 -> "$days дн назад"
                    else -> formatDayMonthYear(time)
                }
            }
        }
    }

    /**
     * Returns 0 when the string cannot be parsed.
     */
    fun parseInstantMillis(raw: String): Long =
        parseInstant(raw)?.toEpochMilli() ?: 0L

    private fun formatClock(zoned: ZonedDateTime): String =
        "${zoned.hour.toString().padStart(2, '0')}∶${zoned.minute.toString().padStart(2, '0')}"

    private fun formatDayMonthYear(zoned: ZonedDateTime): String =
        "${zoned.dayOfMonth.toString().padStart(2, '0')}." +
            "${zoned.monthValue.toString().padStart(2, '0')}." +
            zoned.year.toString()

    private fun parseToLocalZone(raw: String): ZonedDateTime? {
        val instant = parseInstant(raw) ?: return null
        return instant.atZone(ZoneId.systemDefault())
    }

    private fun parseInstant(raw: String): Instant? {
        val normalized = normalizeDateString(raw) ?: return null
        val truncated = truncateFractionalDigits(normalized)

        // Each attempt returns from parseInstant on success; runCatching swallows the parse
        // exception so the next form is tried.
        runCatching { return Instant.parse(truncated) }
        runCatching { return OffsetDateTime.parse(truncated).toInstant() }
        runCatching {
            return Instant.parse(
                truncated.replace("+00:00", "Z").replace("-00:00", "Z"),
            )
        }

        // Fallback: drop any zone or offset and the fraction, keep the "yyyy-MM-ddTHH:mm:ss" part
        // and read it as UTC, so an offset that reaches this point is ignored rather than applied.
        val noZone = stripZone(truncated).substringBefore('.').take(19)
        return runCatching { LocalDateTime.parse(noZone).toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    /** Обрезает дробную часть секунд до 9 цифр (наносекунды). */
    private fun truncateFractionalDigits(value: String): String {
        // Only the digit run right after the first dot is touched: ".1234567890123Z" becomes
        // ".123456789Z".
        val dot = value.indexOf('.')
        if (dot < 0) return value
        var end = dot + 1
        while (end < value.length && value[end].isDigit()) end++
        val fraction = value.substring(dot + 1, end)
        if (fraction.length <= 9) return value
        return value.substring(0, dot + 1) + fraction.take(9) + value.substring(end)
    }

    private fun stripZone(value: String): String {
        var base = value.removeSuffix("Z").removeSuffix("z")
        // Index 10 is where "T" sits in "yyyy-MM-ddT", so only a plus sign inside the time part is
        // treated as an offset.
        val plusZ = base.lastIndexOf('+')
        if (plusZ > 10) base = base.substring(0, plusZ)
        else {
            val dash = base.indexOf('T')
            if (dash >= 0) {
                // Searching from the T skips the date's own dashes, so the first dash found starts
                // a negative offset.
                val secondDash = base.indexOf('-', dash)
                if (secondDash > dash) base = base.substring(0, secondDash)
            }
        }
        return base
    }

    private fun normalizeDateString(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Exactly 13 digits are read as epoch milliseconds and exactly 10 as epoch seconds; both
        // become ISO instants for the normal parsers.
        if (Regex("^\\d{13}$").matches(value)) {
            return Instant.ofEpochMilli(value.toLong()).toString()
        }
        if (Regex("^\\d{10}$").matches(value)) {
            return Instant.ofEpochSecond(value.toLong()).toString()
        }
        // A space between date and time becomes the ISO "T".
        return value.replace(' ', 'T')
    }
}
