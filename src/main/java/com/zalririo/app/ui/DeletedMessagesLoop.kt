/*
 * Feeds each deleted-message event from the hub into the model.
 */
package com.zalririo.app.ui

internal class DeletedMessagesLoop(
    private val model: MainViewModel,
) {
    suspend fun run() {
        model.chatHub.deletedMessages.collect(MessageDeletedCollector(model))
    }
}
