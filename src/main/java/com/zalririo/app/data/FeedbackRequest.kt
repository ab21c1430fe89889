/*
 * Holds feedback text, with an optional contact that defaults to null.
 */
package com.zalririo.app.data

data class FeedbackRequest(
    val text: String,
    val contact: String? = null,
)
