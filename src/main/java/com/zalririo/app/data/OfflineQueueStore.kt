/*
 * Persists two offline queues, pending location updates and pending chat messages, as Gson JSON
 * lists in one private SharedPreferences file so they outlive the process. Every public call reads
 * the stored list, changes it in memory and writes the whole list back with an asynchronous apply.
 * Locations are drained with takeLocations and can be put back with restoreLocations. Messages are
 * read with peekChatMessages and removed one by one by localId, so a message stays queued until it
 * is explicitly removed.
 */
package com.zalririo.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object OfflineQueueStore {
    private const val PREFS = "zalririo_offline_queue"
    private const val KEY_LOCATIONS = "pending_locations"
    private const val KEY_MESSAGES = "pending_chat_messages"
    /**
     * Caps are enforced with takeLast, so the oldest entries are dropped first.
     */
    private const val MAX_LOCATIONS = 40
    private const val MAX_MESSAGES = 80

    private val gson = Gson()
    /**
     * The TypeTokens keep the generic element type that Gson needs to rebuild typed lists from
     * JSON.
     */
    private val locationsType: Type = object : TypeToken<List<PendingLocationUpdate>>() {}.type
    private val messagesType: Type = object : TypeToken<List<PendingChatMessage>>() {}.type

    fun enqueueLocation(context: Context, latitude: Double, longitude: Double) {
        val prefs = prefs(context)
        val items = loadLocations(prefs).toMutableList()
        // Keep only the freshest location.
        items.clear()
        items.add(PendingLocationUpdate(latitude, longitude))
        saveLocations(prefs, items.takeLast(MAX_LOCATIONS))
    }

    /**
     * Returns the stored list and deletes the key, so a second call returns an empty list until
     * something new is enqueued.
     */
    fun takeLocations(context: Context): List<PendingLocationUpdate> {
        val prefs = prefs(context)
        val items = loadLocations(prefs)
        prefs.edit().remove(KEY_LOCATIONS).apply()
        return items
    }

    fun restoreLocations(context: Context, items: List<PendingLocationUpdate>) {
        if (items.isEmpty()) return
        val prefs = prefs(context)
        // A location enqueued after takeLocations is newer, so it stays after the restored ones;
        // at most the last 40 are kept.
        saveLocations(prefs, (items + loadLocations(prefs)).takeLast(MAX_LOCATIONS))
    }

    fun enqueueChatMessage(context: Context, chatId: Int, text: String, clientNonce: String? = null) {
        val prefs = prefs(context)
        val items = loadMessages(prefs).toMutableList()
        // A non-blank nonce already in the queue makes this call a no-op, so re-enqueueing the
        // same send adds no duplicate; null or blank nonces are never deduplicated.
        if (!clientNonce.isNullOrBlank() && items.any { it.clientNonce == clientNonce }) return
        items += PendingChatMessage(chatId = chatId, text = text, clientNonce = clientNonce)
        // With 80 messages queued, adding an 81st drops the oldest, so 80 remain.
        saveMessages(prefs, items.takeLast(MAX_MESSAGES))
    }

    fun peekChatMessages(context: Context): List<PendingChatMessage> {
        val prefs = prefs(context)
        return loadMessages(prefs)
    }

    fun removeChatMessage(context: Context, localId: String) {
        val prefs = prefs(context)
        // Removing an unknown localId rewrites the same list unchanged.
        val items = loadMessages(prefs).filterNot { it.localId == localId }
        saveMessages(prefs, items)
    }

    fun clear(context: Context) {
        // Wipes both queues at once because they share one preferences file.
        prefs(context).edit().clear().apply()
    }

    /**
     * The first value is the location count and the second is the message count.
     */
    fun pendingCounts(context: Context): Pair<Int, Int> {
        val prefs = prefs(context)
        return loadLocations(prefs).size to loadMessages(prefs).size
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun loadLocations(prefs: SharedPreferences): List<PendingLocationUpdate> {
        // A missing key, or JSON that fails to parse or parses to null, yields an empty list
        // instead of an exception.
        val raw = prefs.getString(KEY_LOCATIONS, null) ?: return emptyList()
        return runCatching { gson.fromJson<List<PendingLocationUpdate>>(raw, locationsType) ?: emptyList() }
            .getOrDefault(emptyList())
    }

    private fun saveLocations(prefs: SharedPreferences, items: List<PendingLocationUpdate>) {
        prefs.edit().putString(KEY_LOCATIONS, gson.toJson(items)).apply()
    }

    private fun loadMessages(prefs: SharedPreferences): List<PendingChatMessage> {
        val raw = prefs.getString(KEY_MESSAGES, null) ?: return emptyList()
        return runCatching { gson.fromJson<List<PendingChatMessage>>(raw, messagesType) ?: emptyList() }
            .getOrDefault(emptyList())
    }

    private fun saveMessages(prefs: SharedPreferences, items: List<PendingChatMessage>) {
        prefs.edit().putString(KEY_MESSAGES, gson.toJson(items)).apply()
    }
}
