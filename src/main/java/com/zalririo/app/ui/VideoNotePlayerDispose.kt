/*
 * Tears down one MediaPlayer when its effect is disposed: it clears the flags, then stops, resets
 * and releases the player.
 */
package com.zalririo.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class VideoNotePlayerDispose(
    private val scope: DisposableEffectScope,
    private val mp: MediaPlayer,
    private val playing: MutableState<Boolean>,
    private val ready: MutableState<Boolean>,
    private val player: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        setPlayingState(playing, false)
        setReadyState(ready, false)
        // Exceptions from these player calls are dropped, so the state check below still runs.
        runCatching {
            if (mp.isPlaying) mp.stop()
            mp.reset()
            mp.release()
        }
        // The identity check keeps a newer player already stored in the state from being cleared.
        if (getPlayerState(player) === mp) {
            setPlayerState(player, null)
        }
    }
}
