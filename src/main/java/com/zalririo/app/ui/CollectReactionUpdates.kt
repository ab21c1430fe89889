/*
 * Passes each reaction update from the chat hub to applyReactionUpdate, one at a time, while
 * collection runs.
 */
package com.zalririo.app.ui

internal suspend fun MainViewModel.collectReactionUpdates() {
    chatHub.reactionUpdates.collect { applyReactionUpdate(it) }
}
