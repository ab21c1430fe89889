package com.zalririo.app.data

data class PasswordResetResponse(val message: String? = null)
