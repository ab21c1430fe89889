/*
 * Wraps the updated UserDto with an optional access_token, null by default.
 */
package com.zalririo.app.data

data class ProfileUpdateResponse(val user: UserDto, val access_token: String? = null)
