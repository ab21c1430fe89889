/*
 * Pairs a required integer id with a required message string.
 */
package com.zalririo.app.data

data class FeedbackResponse(
    val id: Int,
    val message: String,
)
