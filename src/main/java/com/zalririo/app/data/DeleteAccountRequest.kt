/*
 * Request body carrying only the account password for the deletion request.
 */
package com.zalririo.app.data

data class DeleteAccountRequest(
    val password: String,
)
