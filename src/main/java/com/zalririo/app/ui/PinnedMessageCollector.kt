/*
 * Lets a flow pass each pinned-message change to the model, where it is applied in the order
 * received.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.PinnedMessageChangedDto
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedMessageCollector(
    private val model: MainViewModel,
) : FlowCollector<PinnedMessageChangedDto> {
    override suspend fun emit(dto: PinnedMessageChangedDto) {
        model.applyPinnedMessageChanged(dto)
    }
}
