package com.zalririo.app.data

data class FriendRequestByInvite(val invite_code: String)
