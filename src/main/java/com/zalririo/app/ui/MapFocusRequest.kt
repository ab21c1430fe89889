/*
 * Pairs a focus target with a token; the token defaults to System.nanoTime(), so two requests for
 * the same target normally compare unequal.
 */
package com.zalririo.app.ui

data class MapFocusRequest(
    val target: MapFocusTarget,
    val token: Long = System.nanoTime()
)
