package com.zalririo.app.ui

/** A one-off message for the snackbar. */
sealed class UiMessage(val text: String) {
    class Error(text: String) : UiMessage(text)
    class Success(text: String) : UiMessage(text)
}
