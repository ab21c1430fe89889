/*
 * Maps user status ids to display text and a colour. `options` holds one entry per id, plus a
 * first entry with a null id that stands for having no status. `label` and `shortLabel` search
 * that list and skip the null-id entry, so a null, empty or unknown status gives null. `color`
 * matches the id directly instead.
 */
package com.zalririo.app.util

import androidx.compose.ui.graphics.Color

object UserStatuses {
    const val HOME = "home"
    const val WORK = "work"
    const val BUSY = "busy"
    const val MEETING = "meeting"
    const val TRAVELING = "traveling"
    const val WALK = "walk"
    const val GYM = "gym"
    const val STUDY = "study"
    const val FOOD = "food"
    const val SLEEP = "sleep"
    const val CINEMA = "cinema"
    const val VACATION = "vacation"
    const val SICK = "sick"
    const val GAMING = "gaming"
    const val FREE = "free"
    const val DND = "dnd"

    data class Option(
        val id: String?,
        val label: String,
        val emoji: String
    )

    /**
     * The first entry has a null id, so the lookups below can never return it. It is only there as
     * a selectable choice.
     */
    val options = listOf(
        Option(id = null, label = "Без статуса", emoji = "·"),
        Option(id = HOME, label = "Дома", emoji = "🏠"),
        Option(id = WORK, label = "На работе", emoji = "💼"),
        Option(id = BUSY, label = "Занят", emoji = "⏳"),
        Option(id = MEETING, label = "На встрече", emoji = "📅"),
        Option(id = TRAVELING, label = "В пути", emoji = "🚗"),
        Option(id = WALK, label = "Гуляю", emoji = "🚶"),
        Option(id = GYM, label = "Спорт", emoji = "🏋️"),
        Option(id = STUDY, label = "Учёба", emoji = "📚"),
        Option(id = FOOD, label = "Ем", emoji = "🍽️"),
        Option(id = SLEEP, label = "Сплю", emoji = "😴"),
        Option(id = CINEMA, label = "Кино", emoji = "🎬"),
        Option(id = VACATION, label = "В отпуске", emoji = "🏖️"),
        Option(id = SICK, label = "Болею", emoji = "🤒"),
        Option(id = GAMING, label = "Играю", emoji = "🎮"),
        Option(id = FREE, label = "Свободен", emoji = "✅"),
        Option(id = DND, label = "Не беспокоить", emoji = "🔕")
    )

    fun label(status: String?): String? {
        /**
         * Requiring a non-null id stops a null status from matching the first entry. For example,
         * label("gym") returns "🏋️ Спорт", while label(null) and label("xyz") both return null.
         */
        val option = options.firstOrNull { it.id != null && it.id == status }
        return option?.let { "${it.emoji} ${it.label}" }
    }

    fun shortLabel(status: String?): String? {
        // This uses the same match as `label` but drops the emoji, so shortLabel("dnd") returns
        // "Не беспокоить".
        return options.firstOrNull { it.id != null && it.id == status }?.label
    }

    /** Red for unavailable, green for free, grey without a status, blue otherwise. */
    fun color(status: String?): Color = when (status) {
        // An empty string gets the same grey as null, though `label` returns null for both.
        null, "" -> Color(0xFF74777F)
        // Any status not listed here, including ids not in `options`, falls through to the last
        // branch.
        BUSY, DND, SICK, MEETING -> Color(0xFFC62828)
        FREE -> Color(0xFF2E7D32)
        else -> Color(0xFF1565C0)
    }
}
