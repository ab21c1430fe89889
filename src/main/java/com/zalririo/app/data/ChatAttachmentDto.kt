/*
 * Wraps a single attachment URL string and has no other fields.
 */
package com.zalririo.app.data

data class ChatAttachmentDto(val attachment_url: String)
