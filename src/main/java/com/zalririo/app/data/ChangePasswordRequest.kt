/*
 * Carries the current and new password together as one request body.
 */
package com.zalririo.app.data

data class ChangePasswordRequest(val current_password: String, val new_password: String)
