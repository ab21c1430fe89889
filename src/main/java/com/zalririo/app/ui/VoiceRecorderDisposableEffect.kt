/*
 * On dispose, releases the voice recorder if one is set, then deletes the voice file if one is
 * set.
 */
package com.zalririo.app.ui

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.File

internal class VoiceRecorderDisposableEffect(
    private val scope: DisposableEffectScope,
    private val voiceRecorder: MutableState<MediaRecorder?>,
    private val voiceFile: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from release, so the file delete still runs.
        runCatching { voiceRecorder.value?.release() }
        voiceFile.value?.delete()
    }
}
