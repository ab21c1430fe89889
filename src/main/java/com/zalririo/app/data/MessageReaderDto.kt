/*
 * Holds a user with optional delivered_at and read_at strings, both null unless supplied.
 */
package com.zalririo.app.data

data class MessageReaderDto(
    val user: UserDto,
    val delivered_at: String? = null,
    val read_at: String? = null,
)
