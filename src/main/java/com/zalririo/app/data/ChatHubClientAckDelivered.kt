/*
 * Sends message ids to the hub's AckDelivered method on the IO dispatcher, skipping empty lists
 * and unconnected hubs and discarding any failure.
 */
package com.zalririo.app.data

import com.microsoft.signalr.HubConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatHubClient.ackDelivered(messageIds: List<Int>) = withContext(Dispatchers.IO) {
    if (messageIds.isEmpty()) return@withContext
    if (connection?.connectionState != HubConnectionState.CONNECTED) return@withContext
    kotlin.runCatching { connection?.invoke("AckDelivered", messageIds)?.blockingAwait() }
}
