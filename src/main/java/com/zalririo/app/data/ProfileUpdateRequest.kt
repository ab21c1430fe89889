package com.zalririo.app.data

// ----- Profile -----
data class ProfileUpdateRequest(val username: String?, val display_name: String, val status: String? = null)
