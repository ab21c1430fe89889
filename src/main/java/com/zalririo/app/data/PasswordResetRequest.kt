/*
 * Pairs a username with a telegram_username for a password reset request.
 */
package com.zalririo.app.data

data class PasswordResetRequest(
    val username: String,
    val telegram_username: String,
)
