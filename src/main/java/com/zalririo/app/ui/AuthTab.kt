package com.zalririo.app.ui

/**
 * These are the two tabs of the authentication screen.
 */
internal enum class AuthTab { Login, Register }
