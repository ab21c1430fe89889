package com.zalririo.app.data

/**
 * When these flags are left out, the friendship is outgoing, shared both ways and not a favorite.
 */
data class FriendshipDto(
    val id: Int,
    val status: String,
    val user: UserDto,
    val is_incoming: Boolean = false,
    /** Показывать ли мои координаты этому другу. */
    val i_share_location: Boolean = true,
    /** Показывал ли человек мне свои координаты (по данным сервера). */
    val they_share_location: Boolean = true,
    val is_favorite: Boolean = false,
)
