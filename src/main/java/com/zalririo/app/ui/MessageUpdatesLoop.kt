/*
 * Feeds each message update from the hub into the model.
 */
package com.zalririo.app.ui

internal class MessageUpdatesLoop(
    private val model: MainViewModel,
) {
    suspend fun run() {
        model.chatHub.messageUpdates.collect(MessageUpdatedCollector(model))
    }
}
