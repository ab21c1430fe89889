/*
 * Sets up process-wide services: it creates the chat notification channel at startup, tracks
 * whether any activity of the process is visible, and owns a shared voice playback controller.
 * ProcessLifecycleOwner start and stop events switch AppPresence's foreground flag. The controller
 * is created lazily on first access and runs on a main-thread scope whose SupervisorJob keeps one
 * failed child from cancelling the others.
 */
package com.zalririo.app

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.zalririo.app.push.AppPresence
import com.zalririo.app.push.ChatNotificationHelper
import com.zalririo.app.util.VoicePlaybackController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class ZalriRioApplication : Application() {
    private val voicePlaybackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val voicePlayback: VoicePlaybackController by lazy {
        VoicePlaybackController(this, voicePlaybackScope)
    }

    override fun onCreate() {
        super.onCreate()
        // The channel is created before anything can post a chat notification.
        ChatNotificationHelper.ensureChannel(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                AppPresence.setAppInForeground(true)
            }

            override fun onStop(owner: LifecycleOwner) {
                AppPresence.setAppInForeground(false)
            }
        })
    }

    override fun onTerminate() {
        // The player is released before its scope is cancelled.
        voicePlayback.release()
        voicePlaybackScope.cancel()
        super.onTerminate()
    }
}
