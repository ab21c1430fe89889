/*
 * Replaces or adds an event by id and keeps the list sorted by starts_at, with a comparator that
 * uses the same order.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.EventDto

import java.util.Comparator

internal fun upsertEvent(events: List<EventDto>, next: EventDto): List<EventDto> {
    val updated = events.filterNot { it.id == next.id } + next
    return updated.sortedBy { it.starts_at }
}

class UpsertEventComparator : Comparator<EventDto> {
    override fun compare(first: EventDto, second: EventDto): Int =
        compareValues(first.starts_at, second.starts_at)
}
