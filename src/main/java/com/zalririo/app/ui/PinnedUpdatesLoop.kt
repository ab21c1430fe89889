/*
 * Feeds each pinned-message change from the hub into the model.
 */
package com.zalririo.app.ui

internal class PinnedUpdatesLoop(
    private val model: MainViewModel,
) {
    suspend fun run() {
        model.chatHub.pinnedUpdates.collect(PinnedMessageCollector(model))
    }
}
