/*
 * Carries username, telegram_username, code and new_password for confirming a password reset.
 */
package com.zalririo.app.data

data class PasswordResetConfirmRequest(
    val username: String,
    val telegram_username: String,
    val code: String,
    val new_password: String,
)
