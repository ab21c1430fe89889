/*
 * Decides from changelog text whether an update is critical by matching keyword patterns.
 */
package com.zalririo.app.util

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Обновление считается критичным, если в notes есть сигналы безопасности, краша или обязательного обновления.
 * Явный critical имеет приоритет.
 */
object UpdateCriticality {

    /**
     * The patterns are compiled once and are case-insensitive. Unless bounded by \b, they also
     * match inside longer words.
     */
    private val criticalPatterns = listOf(
        "критич",
        "уязвим",
        "безопасн",
        "\\bCVE\\b",
        "\\bcrash\\b",
        "краш",
        "сворачив",
        "падает",
        "аварийн",
        "потер\\w*\\s+данн",
        "утечк",
        "не\\s+вход",
        "срочн",
        "обязательн\\w*\\s+обнов",
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    fun inferFromItems(items: List<String>): Boolean {
        if (items.isEmpty()) return false
        // An empty list is never critical. After joining, one match anywhere marks the whole list,
        // and \s+ can span a newline between two items.
        val text = items.joinToString("\n")
        return criticalPatterns.any { it.containsMatchIn(text) }
    }

    fun resolve(explicit: Boolean?, items: List<String>): Boolean =
        explicit ?: inferFromItems(items)
}
