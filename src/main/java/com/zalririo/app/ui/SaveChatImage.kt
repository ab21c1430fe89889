package com.zalririo.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalririo.app.util.ChatImageActions
import java.util.concurrent.CancellationException

internal suspend fun saveChatImage(
        context: Context,
        busy: MutableState<Boolean>,
        currentUrl: String?,
) {
    busy.value = true
    val success = try {
        // A thrown failure is treated like a false result, so exactly one toast shows either way;
        // cancellation goes on to the caller.
        ChatImageActions.saveToGallery(context, currentUrl)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }
    Toast.makeText(
            context,
            if (success) "Фото сохранено в галерею" else "Не удалось сохранить фото",
            Toast.LENGTH_SHORT
    ).show()
    // Cleared only after the toast, so busy stays set through the whole save.
    busy.value = false
}
