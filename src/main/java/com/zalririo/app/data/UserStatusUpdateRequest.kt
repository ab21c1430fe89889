/*
 * Wraps a single optional status value, which defaults to null when omitted.
 */
package com.zalririo.app.data

data class UserStatusUpdateRequest(
    val status: String? = null,
)
