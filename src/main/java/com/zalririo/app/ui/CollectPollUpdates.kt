/*
 * Passes each poll update from the chat hub to applyPollUpdate, one at a time, while collection
 * runs.
 */
package com.zalririo.app.ui

internal suspend fun MainViewModel.collectPollUpdates() {
    chatHub.pollUpdates.collect { applyPollUpdate(it) }
}
