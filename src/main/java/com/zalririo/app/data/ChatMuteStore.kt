/*
 * Stores each mute as a true boolean under mute_<chatId> in a private preferences file. Unmuting
 * deletes the key, so unmuted chats have no entry.
 */
package com.zalririo.app.data

import android.content.Context
import android.content.SharedPreferences

/** Локально: чаты, которые пользователь заглушил. */
object ChatMuteStore {
    private const val PREFS = "zalririo_chat_mutes"

    fun isMuted(context: Context, chatId: Int): Boolean =
        prefs(context).getBoolean(key(chatId), false)

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously.
     */
    fun setMuted(context: Context, chatId: Int, muted: Boolean) {
        val p = prefs(context)
        if (muted) {
            p.edit().putBoolean(key(chatId), true).apply()
        } else {
            p.edit().remove(key(chatId)).apply()
        }
    }

    /**
     * Scans every entry and skips keys without the mute_ prefix, values that are not true, and
     * suffixes that are not numbers.
     */
    fun snapshot(context: Context): Set<Int> =
        prefs(context).all.mapNotNull { (k, v) ->
            if (!k.startsWith("mute_") || v != true) return@mapNotNull null
            k.removePrefix("mute_").toIntOrNull()
        }.toSet()

    /**
     * Clears the whole file, which unmutes every chat.
     */
    fun clearAll(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun key(chatId: Int) = "mute_$chatId"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
