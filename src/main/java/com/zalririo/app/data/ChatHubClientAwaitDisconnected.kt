package com.zalririo.app.data

import kotlinx.coroutines.flow.first

/** Suspends until the connected state turns false. */
internal suspend fun ChatHubClient.awaitDisconnected() {
    // Resumes on the first false value collected and stays suspended while it remains true.
    connected.first { !it }
}
