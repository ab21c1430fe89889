/*
 * Describes one sent message in an export, where the edit and deletion fields are optional.
 */
package com.zalririo.app.data

import com.google.gson.annotations.SerializedName

data class AccountExportMessageDto(
    val id: Int,
    val chat_id: Int,
    val chat_type: String,
    val text: String,
    val created_at: String,
    val edited_at: String? = null,
    @SerializedName("is_deleted") val is_deleted: Boolean = false,
    val deleted_at: String? = null
)
