/*
 * Request body naming the Telegram username to link.
 */
package com.zalririo.app.data

data class TelegramLinkRequest(val telegram_username: String)
