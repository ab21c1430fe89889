/*
 * Keeps unsent per-chat input in a private SharedPreferences file, under keys made of "draft_"
 * plus the chat id.
 */
package com.zalririo.app.data

import android.content.Context

/** Черновики ввода по chat_id. */
object ChatDraftStore {
    private const val PREFS = "zalririo_chat_drafts"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(chatId: Int) = "draft_$chatId"

    /**
     * A missing key yields an empty string, never null.
     */
    fun get(context: Context, chatId: Int): String =
        prefs(context).getString(key(chatId), null).orEmpty()

    fun set(context: Context, chatId: Int, text: String) {
        val p = prefs(context)
        // Blank text removes the entry rather than storing it, and other text is cut to 2000
        // characters.
        if (text.isBlank()) p.edit().remove(key(chatId)).apply()
        else p.edit().putString(key(chatId), text.take(2000)).apply()
    }

    fun clear(context: Context, chatId: Int) {
        prefs(context).edit().remove(key(chatId)).apply()
    }

    fun clearAll(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun snapshot(context: Context): Map<Int, String> =
        prefs(context).all.mapNotNull { (k, v) ->
            if (!k.startsWith("draft_") || v !is String || v.isBlank()) null
            else k.removePrefix("draft_").toIntOrNull()?.let { id -> id to v }
        }.toMap()
}
