package com.zalririo.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalririo.app.util.ChatImageActions
import java.util.concurrent.CancellationException

internal suspend fun shareChatImage(
        busy: MutableState<Boolean>,
        context: Context,
        currentUrl: String?,
) {
    busy.value = true
    try {
        // Any other Throwable from sharing is caught here, so the user sees a toast and busy is
        // then cleared; cancellation goes on to the caller.
        ChatImageActions.share(context, currentUrl)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        Toast.makeText(
                context,
                "Не удалось поделиться фото",
                Toast.LENGTH_SHORT
        ).show()
    }
    busy.value = false
}
