/*
 * Function object that, when invoked, asks MainViewModel to open the captured event by its id.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.EventDto

internal class OpenEventAction(
    private val viewModel: MainViewModel,
    private val event: EventDto
) : () -> Unit {

    override fun invoke() {
        viewModel.openEvent(event.id)
    }
}
