/*
 * Forwards each message to the target chat in list order and keeps going past failures, then
 * reports the result through the model.
 */
package com.zalririo.app.ui

internal class ForwardChatMessagesAction(
    private val ordered: List<Int>,
    private val model: MainViewModel,
    private val targetChatId: Int,
) {
    suspend fun run() {
        var ok = 0
        var lastErr: Throwable? = null
        for (mid in ordered) {
            runCatching {
                model.chatHub.forwardMessage(mid, targetChatId)
            }.onSuccess { m ->
                ok++
                val rc = m.chat_id
                // Only copies that land in the currently open chat are added to its thread.
                if (rc == model.activeChatId) {
                    model.upsertThreadMessage(m)
                }
            }.onFailure { e ->
                lastErr = e
            }
        }
        when {
            // With no successes, only the last error is shown; an empty list shows nothing.
            ok == 0 -> lastErr?.let { model.showError(it) }
            ok == 1 -> {
                model.showSuccess("Сообщение переслано")
                model.loadChats()
            }
            else -> {
                model.showSuccess("Переслано сообщений: $ok")
                model.loadChats()
            }
        }
    }
}
