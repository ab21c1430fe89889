package com.zalririo.app.data

/** {"chat_id": int, "pinned_message": PinnedMessagePreviewDto | null} */
data class PinnedMessageChangedDto(
    val chat_id: Int,
    val pinned_message: PinnedMessagePreviewDto? = null,
)
