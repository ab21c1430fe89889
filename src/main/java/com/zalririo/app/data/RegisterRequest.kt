package com.zalririo.app.data

// ----- Auth -----
data class RegisterRequest(val username: String, val password: String, val display_name: String = "")
