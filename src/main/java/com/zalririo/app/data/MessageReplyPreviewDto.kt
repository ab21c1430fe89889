/*
 * Small message summary whose attachment_url is its only optional field, null unless given.
 */
package com.zalririo.app.data

data class MessageReplyPreviewDto(
    val id: Int,
    val text: String,
    val sender_name: String,
    val attachment_url: String? = null,
)
