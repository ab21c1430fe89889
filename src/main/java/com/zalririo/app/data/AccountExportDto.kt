/*
 * Holds one account export: a required timestamp and profile, with location, friends and sent
 * messages optional.
 */
package com.zalririo.app.data

data class AccountExportDto(
    val exported_at: String,
    val profile: AccountExportProfileDto,
    val location: AccountExportLocationDto? = null,
    val friends: List<AccountExportFriendshipDto> = emptyList(),
    val messages_sent: List<AccountExportMessageDto> = emptyList()
)
