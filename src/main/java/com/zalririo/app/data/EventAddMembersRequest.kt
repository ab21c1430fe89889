/*
 * Carries one list of integer ids, which the type allows empty.
 */
package com.zalririo.app.data

data class EventAddMembersRequest(
    val invitee_ids: List<Int>,
)
