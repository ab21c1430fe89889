/*
 * Holds an access token and its type, which defaults to bearer.
 */
package com.zalririo.app.data

data class TokenDto(val access_token: String, val token_type: String = "bearer")
