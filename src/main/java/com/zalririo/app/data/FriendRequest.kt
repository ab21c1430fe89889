package com.zalririo.app.data

data class FriendRequest(val username: String)
