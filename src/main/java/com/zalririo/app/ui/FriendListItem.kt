/*
 * Pairs a friendship with an optional location for the friends list.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.FriendshipDto
import com.zalririo.app.data.LocationDto

data class FriendListItem(
    val friendship: FriendshipDto,
    val location: LocationDto? = null,
)
