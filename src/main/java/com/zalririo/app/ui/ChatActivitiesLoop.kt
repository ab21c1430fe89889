/*
 * Feeds each chat activity event from the hub into the model.
 */
package com.zalririo.app.ui

internal class ChatActivitiesLoop(
    private val model: MainViewModel,
) {
    suspend fun run() {
        model.chatHub.chatActivities.collect(ChatActivityCollector(model))
    }
}
