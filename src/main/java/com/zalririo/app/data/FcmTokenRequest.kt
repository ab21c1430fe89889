package com.zalririo.app.data

data class FcmTokenRequest(val token: String?)
