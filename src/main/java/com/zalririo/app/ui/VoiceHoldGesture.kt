/*
 * Handles a single press on the mic button. It checks permission, starts recording unless
 * recording is already running, then tracks the finger's drag to choose cancel, lock or send. Once
 * the tracking try block is entered, its finally resets the slide and fires cancel or send, even
 * if the coroutine is cancelled.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * Жесты кнопки микрофона:
 * • тап → быстрое сообщение (отправить);
 * • хват и удержание → запись, отпустить → отправить, свайп влево → отменить;
 * • свайп вверх во время удержания → «залочить»; дальше тап отправляет.
 */
internal suspend fun AwaitPointerEventScope.voiceHoldGesture(
    hasPermission: () -> Boolean,
    onNeedPermission: () -> Unit,
    recording: Boolean,
    onStart: () -> Boolean,
    onSlide: (Float, Float) -> Unit,
    cancelThreshold: Float,
    lockThreshold: Float,
    onLock: () -> Unit,
    onSlideReset: () -> Unit,
    onCancel: () -> Unit,
    onSend: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Поглощаем нажатие сразу.
    down.consume()
    if (!hasPermission()) {
        onNeedPermission()
        // Drains events until every pointer lifts, so the refused press cannot begin another
        // gesture.
        do { val ev = awaitPointerEvent() } while (ev.changes.any { it.pressed })
        return
    }
    if (!recording) {
        // When onStart returns false, the press is swallowed and no recording begins. When a
        // recording is already running, no start is attempted.
        if (!onStart()) {
            do { val ev = awaitPointerEvent() } while (ev.changes.any { it.pressed })
            return
        }
    }
    var locked = false
    var cancelled = false
    var dragX = 0f
    var dragY = 0f
    try {
        // Фаза удержания: накапливаем свайпы влево и вверх.
        drag@ while (!locked) {
            val event = awaitPointerEvent()
            // Losing the original pointer ends the hold like a release, which leads to a send.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break@drag
            if (!change.pressed) break@drag
            val delta = change.positionChange()
            if (delta != Offset.Zero) {
                dragX += delta.x
                dragY += delta.y
                change.consume()
                onSlide(dragX, dragY)
            }
            // Thresholds are positive distances. With cancelThreshold 120, a left drag reaching
            // dragX -120 cancels, and cancel is checked before lock.
            if (dragX <= -cancelThreshold) { cancelled = true; break@drag }
            // Setting locked ends this loop. The finally then skips onSend, leaving sending to a
            // later tap that arrives with recording already true.
            if (dragY <= -lockThreshold) { locked = true; onLock() }
        }
        // Фаза «залоченной» записи: ждём, пока палец отпустят; запись продолжается.
        if (locked) {
            drag@ while (true) {
                val tap = awaitPointerEvent()
                val c = tap.changes.firstOrNull { it.id == down.id } ?: break@drag
                if (!c.pressed) break@drag
            }
        }
    } finally {
        // Cancel takes priority, and a locked recording gets neither callback.
        onSlideReset()
        when {
            cancelled -> onCancel()
            !locked -> onSend()
        }
    }
}
