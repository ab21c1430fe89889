package com.zalririo.app.util

import android.app.Application
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.PowerManager
import com.zalririo.app.media.VoicePlaybackService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Контроллер проигрывания голосовых сообщений.
 * Гарантирует, что одновременно играет только одно голосовое сообщение — при нажатии
 * «play» на любом другом текущее автоматически останавливается. Прогресс (позиция в мс)
 * публикуется ~каждые 50мс, чтобы UI мог анимировать прогресс-бар «поступательно», а не
 * скачками.
 */
class VoicePlaybackController(
    private val app: Application,
    private val scope: CoroutineScope,
) {
    private var player: MediaPlayer? = null
    private val _state = MutableStateFlow<VoicePlaybackState?>(null)
    val state: StateFlow<VoicePlaybackState?> = _state.asStateFlow()
    /** Ускорение воспроизведения голосовых, 1.0 / 1.5 / 2.0 (дискретные ступени).
     *  Меняется через cycleSpeed()/setSpeed() — действует сразу, и на текущем
     *  проигрываемом голосовом (без рестарта), и на всех следующих. */
    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _completedMessageId = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    /** messageId последнего голосового, которое дослушали до конца. */
    val completedMessageId: SharedFlow<Int> = _completedMessageId.asSharedFlow()

    private var progressJob: Job? = null
    /** Запущена ли foreground-служба воспроизведения; держим её, пока что-то играет. */
    private var foregroundActive = false

    fun setSpeed(speed: Float) {
        _playbackSpeed.value = speed
        val mp = player ?: return
        val st = _state.value ?: return
        if (!st.isPlaying) return
        // Paused or loading players get the new speed on their next start, where resumeOrRestart
        // and OnPreparedListener apply it.
        runCatching { if (mp.isPlaying) mp.applyVoiceSpeed(speed) }
    }

    /** Переключает на следующую ступень (1.0 → 1.5 → 2.0 → 1.0…) и возвращает новую
     *  скорость. */
    fun cycleSpeed(): Float {
        val current = _playbackSpeed.value
        // An unknown speed falls back to index 0, so the next step is 1.5. With 2.0, index 2 gives
        // (2 + 1) % 3 = 0, which is 1.0.
        val idx = VoicePlaybackSpeeds.indexOfFirst { abs(it - current) < 0.01f }.let { if (it < 0) 0 else it }
        val next = VoicePlaybackSpeeds[(idx + 1) % VoicePlaybackSpeeds.size]
        setSpeed(next)
        return next
    }

    /** Начать/продолжить проигрывание. Если уже играло другое — оно останавливается. */
    fun play(messageId: Int, chatId: Int, audioUrl: String) {
        val current = _state.value
        // The same id with a different URL counts as a new message and is reloaded.
        if (current != null && current.messageId == messageId && current.audioUrl == audioUrl) {
            // Уже готово к воспроизведению этого же сообщения (не освобождался после паузы).
            resumeOrRestart()
            return
        }
        startNew(messageId, chatId, audioUrl)
    }

    fun pause() {
        val mp = player ?: return
        runCatching {
            if (mp.isPlaying) mp.pause()
            _state.update { it?.copy(isPlaying = false, positionMs = mp.currentPosition.coerceAtLeast(0)) }
        }
        stopProgressUpdates()
        stopForegroundService()
    }

    fun toggle(messageId: Int, chatId: Int, audioUrl: String) {
        val current = _state.value
        when {
            current != null && current.messageId == messageId && current.isPlaying -> pause()
            current != null && current.messageId == messageId -> resumeOrRestart()
            else -> play(messageId, chatId, audioUrl)
        }
    }

    /** Перемотка на заданное значение (мс). Ничего не делает, если плеера нет. */
    fun seekTo(positionMs: Int) {
        val mp = player ?: return
        val clamped = positionMs.coerceAtLeast(0)
        runCatching { mp.seekTo(clamped) }
        _state.update { it?.copy(positionMs = clamped) }
    }

    /** Ends playback and forgets the message, as leaving it for a video note needs. */
    fun stop() = release()

    fun release() {
        stopProgressUpdates()
        stopForegroundService()
        runCatching {
            player?.run {
                if (isPlaying) stop()
                reset()
                release()
            }
        }
        // The reference is cleared even if reset or release threw.
        player = null
        _state.value = null
    }

    private fun resumeOrRestart() {
        val mp = player ?: return
        val st = _state.value ?: return
        if (!st.isPrepared) return // ещё грузится — старт придёт из OnPreparedListener
        // Если дослушали до конца — начнём сначала, как нормальный «плеер».
        if (st.durationMs > 0 && st.positionMs >= st.durationMs - 150) {
            runCatching { mp.seekTo(0) }
            _state.update { it?.copy(positionMs = 0) }
        }
        mp.applyVoiceSpeed(_playbackSpeed.value)
        runCatching {
            mp.start()
            _state.update { it?.copy(isPlaying = true) }
            startProgressUpdates()
            ensureForegroundService()
        }
    }

    private fun startNew(messageId: Int, chatId: Int, audioUrl: String) {
        // The previous player is freed first, so only one message ever plays.
        releasePlayerOnly()
        // State is set before preparing. A repeated play() for this message during loading then
        // reaches resumeOrRestart, which returns while isPrepared is false, instead of creating a
        // second player.
        _state.value = VoicePlaybackState(
            messageId = messageId,
            chatId = chatId,
            audioUrl = audioUrl,
        )

        val mp = MediaPlayer()
        player = mp
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        // Keeps the CPU awake while playing with the screen off.
        mp.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK)
        mp.setOnPreparedListener { prepared ->
            val duration = prepared.duration.coerceAtLeast(0)
            _state.update { it?.copy(isPrepared = true, positionMs = 0, durationMs = duration) }
            prepared.applyVoiceSpeed(_playbackSpeed.value)
            runCatching {
                prepared.start()
                _state.update { it?.copy(isPlaying = true) }
                startProgressUpdates()
                ensureForegroundService()
            }
        }
        mp.setOnCompletionListener {
            // Reading duration can throw after an error. It falls back to the stored length, then
            // to 0.
            val finalDuration = runCatching { mp.duration }.getOrNull() ?: _state.value?.durationMs ?: 0
            val finalPos = finalDuration.coerceAtLeast(0)
            val finishedId = _state.value?.messageId
            // Duration is raised to at least the final position, so a finished message shows a
            // full bar even if the length was read short during playback.
            _state.update { it?.copy(isPlaying = false, positionMs = finalPos, durationMs = finalPos.coerceAtLeast(it.durationMs)) }
            stopProgressUpdates()
            stopForegroundService()
            // tryEmit never suspends inside the player callback. If nothing is collecting, the id
            // is dropped.
            finishedId?.let { _completedMessageId.tryEmit(it) }
        }
        mp.setOnErrorListener { _, _, _ ->
            // ошибка воспроизведения — сбрасываем плеер и состояние
            release()
            // Returning true marks the error handled, so OnCompletionListener is not also called.
            true
        }
        runCatching {
            mp.setDataSource(audioUrl)
            mp.prepareAsync()
        }.onFailure {
            // setDataSource can throw for a bad URL. release() then clears the player and state.
            release()
        }
    }

    private fun startProgressUpdates() {
        // Cancelling first keeps a single polling loop.
        stopProgressUpdates()
        progressJob = scope.launch {
            while (isActive) {
                val mp = player
                val st = _state.value
                if (mp != null && st != null && st.isPlaying) {
                    // If currentPosition throws, the last known position is kept.
                    val pos = runCatching { mp.currentPosition }.getOrDefault(st.positionMs).coerceAtLeast(0)
                    // Once duration is known it is kept; the player is only polled while it is 0.
                    val dur = st.durationMs.takeIf { it > 0 }
                        ?: runCatching { mp.duration }.getOrDefault(0).coerceAtLeast(0)
                    _state.update { it?.copy(positionMs = pos, durationMs = dur) }
                }
                delay(PROGRESS_STEP_MS)
            }
        }
    }

    private fun stopProgressUpdates() {
        progressJob?.cancel()
        progressJob = null
    }

    private fun releasePlayerOnly() {
        stopProgressUpdates()
        runCatching {
            player?.run {
                if (isPlaying) stop()
                reset()
                release()
            }
        }
        player = null
    }

    private fun ensureForegroundService() {
        if (foregroundActive) return
        runCatching {
            VoicePlaybackService.start(app)
            // The flag is set only if the start call did not throw.
            foregroundActive = true
        }
    }

    private fun stopForegroundService() {
        if (!foregroundActive) return
        runCatching { VoicePlaybackService.stop(app) }
        // The flag is cleared even if stopping failed, so a later start is attempted again.
        foregroundActive = false
    }

    private companion object {
        // Шаг обновления прогресса (~20 раз в секунду).
        const val PROGRESS_STEP_MS = 50L
    }
}

/** Доступные ступени скорости воспроизведения голосовых (1× / 1.5× / 2×). */
private val VoicePlaybackSpeeds = listOf(1.0f, 1.5f, 2.0f)

/** Применить дробную скорость (в пределах 0.5–2.0) к MediaPlayer через PlaybackParams. */
private fun MediaPlayer.applyVoiceSpeed(speed: Float) {
    // The speed is clamped to 0.5–2.0. A failure leaves the current speed unchanged.
    runCatching { playbackParams = playbackParams.setSpeed(speed.coerceIn(0.5f, 2f)) }
}
