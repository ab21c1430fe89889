/*
 * Carries one required, non-null telegram_username string with no default value.
 */
package com.zalririo.app.data

data class FriendRequestByTelegram(
    val telegram_username: String,
)
