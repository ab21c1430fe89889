/*
 * Describes one exported friendship, with each side's location-sharing flag defaulting to true.
 */
package com.zalririo.app.data

data class AccountExportFriendshipDto(
    val id: Int,
    val status: String,
    val username: String,
    val display_name: String,
    val i_share_location: Boolean = true,
    val they_share_location: Boolean = true,
    val created_at: String
)
