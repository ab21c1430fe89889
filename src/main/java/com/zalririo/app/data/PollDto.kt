/*
 * Poll state: the question, its options, the multiple-choice flag, my_option_ids and the voter
 * count.
 */
package com.zalririo.app.data

data class PollDto(
    val question: String,
    val options: List<PollOptionDto> = emptyList(),
    val allows_multiple: Boolean = false,
    val my_option_ids: List<Int> = emptyList(),
    val total_voters: Int = 0
)
