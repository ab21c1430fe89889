/*
 * One poll choice with its id, text and a vote count that defaults to zero.
 */
package com.zalririo.app.data

data class PollOptionDto(
    val id: Int,
    val text: String,
    val votes: Int = 0
)
