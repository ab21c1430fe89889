/*
 * Drives the events screen end to end against the in-process backend. Alice registers in the UI
 * and befriends Bob and Carol, who act through repositories on their own contexts. The form is
 * then filled, and results are checked through Bob's or Carol's API view or through backend state.
 * aliceWithFriends must run first, because it leaves the app on the new-event form that fillForm
 * expects. fillForm picks a map place before either test presses create. One test walks through
 * creation, RSVP, editing, adding a participant and cancelling. The other checks that an end
 * before the start shows the generic error text.
 */
package com.zalririo.app

import android.os.Looper
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.push.PendingNavigation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@RunWith(AndroidJUnit4::class)
class EventsTest : AppTest() {
    /**
     * Bob and Carol act through repositories built on their own user contexts. The app's own
     * context holds Alice's session once she registers in the UI.
     */
    private val bob = ApiRepository(rule.userContext("bob"))
    private val carol = ApiRepository(rule.userContext("carol"))

    /**
     * Builds a time the given number of days ahead, at the given hour and minute zero, in the
     * pattern the start and end fields ask for. For example, inDays(2, 18) gives the date two days
     * from now at 18:00.
     */
    private fun inDays(days: Long, hour: Int) =
        LocalDateTime.now().plusDays(days).withHour(hour).withMinute(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    private fun aliceWithFriends() {
        runBlocking {
            bob.register("bob", "secret2", "Bob")
            carol.register("carol", "secret3", "Carol")
        }
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        val app = ApiRepository(ApplicationProvider.getApplicationContext())
        runBlocking {
            app.requestFriend("bob")
            app.requestFriend("carol")
            // Each friend has exactly one friendship at this point, the request from Alice, so
            // single() picks its id for accepting.
            bob.acceptFriend(bob.listFriends().single().id)
            carol.acceptFriend(carol.listFriends().single().id)
        }
        ui.click("Ещё")
        ui.click("Мероприятия")
        compose.onNodeWithContentDescription("Создать событие").performClick()
    }

    private fun fillForm(start: String, end: String) {
        ui.type("Название", "Пикник")
        ui.type("Начало (ГГГГ-ММ-ДД ЧЧ:ММ)", start)
        ui.type("Конец (ГГГГ-ММ-ДД ЧЧ:ММ)", end)
        ui.click("Выбрать место на карте")
        ui.waitFor("Нажмите на карту")
        // Taps the centre of the map dialog. The main looper is then advanced 600 ms so that work
        // posted by the tap runs before the selection label is awaited.
        compose.onNode(isDialog()).performTouchInput { click(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        ui.waitFor("Выбрано:")
        ui.click("Сохранить")
        ui.waitFor("Место:")
    }

    @Test
    fun eventIsCreatedAtAPickedPlaceAnsweredEditedExtendedAndCancelled() {
        aliceWithFriends()
        fillForm(inDays(2, 18), inDays(2, 21))
        ui.click("Bob")
        ui.click("Создать")
        ui.waitFor("Мероприятие создано")
        val event = runBlocking { bob.listEvents() }.single()
        assertEquals("Пикник", event.title)
        // The centre tap is expected to land within 0.05 degrees of this latitude, so no exact
        // point is asserted.
        assertEquals(55.7558, event.latitude, 0.05)

        // Bob answers through the API, so the detail opened below must show his answer.
        runBlocking { bob.setEventRsvp(event.id, "going") }
        // As a notification opens it: the request switches to the tab and opens the detail.
        ui.click("Карта")
        compose.runOnIdle { PendingNavigation.requestOpenEvent(event.id) }
        ui.waitFor("Bob: Иду")

        ui.click("Изменить")
        // Moves the start from 18:00 to 17:00 on the same day, so the saved start must come before
        // the original one.
        ui.type("Начало (ГГГГ-ММ-ДД ЧЧ:ММ)", inDays(2, 17))
        ui.click("Сохранить")
        ui.waitFor("Мероприятие сохранено")
        val moved = runBlocking { bob.getEvent(event.id) }
        assertTrue(moved.starts_at < event.starts_at)

        ui.click("Carol")
        ui.click("Добавить участников")
        ui.waitFor("Carol: Не ответил")
        // Adding Carol must give her the event in her own list, shown in the UI as not yet
        // answered.
        assertEquals(1, runBlocking { carol.listEvents() }.size)

        ui.click("Отменить мероприятие")
        ui.waitFor("Мероприятие отменено")
        assertTrue(runBlocking { bob.listEvents() }.single().is_cancelled)
    }

    @Test
    fun anEventEndingBeforeItStartsShowsTheBackendsErrorAsMapped() {
        aliceWithFriends()
        // The end, 10:00, lies before the start, 18:00, on the same day, which the backend
        // rejects.
        fillForm(inDays(3, 18), inDays(3, 10))
        ui.click("Создать")
        ui.waitFor("Не удалось выполнить действие. Попробуйте позже")
        // The rejected create must leave no event stored at all.
        assertTrue(rule.backend.locked { events.isEmpty() })
    }
}
