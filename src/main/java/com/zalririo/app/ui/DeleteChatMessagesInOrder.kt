package com.zalririo.app.ui

internal suspend fun MainViewModel.deleteChatMessagesInOrder(ordered: List<Int>) {
    var ok = 0
    var lastError: Throwable? = null
    for (id in ordered) {
        // Each id is tried on its own, so a failure moves on to the next and keeps only the latest
        // error.
        runCatching { chatHub.deleteMessage(id) }
            .onSuccess {
                applyMessageUpdated(it)
                ok++
            }
            .onFailure { lastError = it }
    }
    // Report an error only if nothing was deleted; a single deletion is not announced.
    when {
        ok == 0 -> lastError?.let { showError(it) }
        ok != 1 -> showSuccess("Удалено сообщений: $ok")
    }
}
