package com.zalririo.app.ui

/**
 * These are the two tabs of the authentication screen, private to this file.
 */
private enum class AuthTab { Login, Register }
