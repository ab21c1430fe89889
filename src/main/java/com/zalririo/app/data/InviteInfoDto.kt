/*
 * Holds invite text with a share URL; invite_code and invite_url default to empty strings when not
 * supplied.
 */
package com.zalririo.app.data

data class InviteInfoDto(
    val invite_text: String,
    val telegram_share_url: String,
    val invite_code: String = "",
    val invite_url: String = "",
)
