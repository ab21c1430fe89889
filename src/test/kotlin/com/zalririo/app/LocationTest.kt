/*
 * Exercises location sharing, SOS, the history track, geofences, missing permission and the
 * background auto-share service against the shared backend. Most tests start from aliceAndBob,
 * which leaves Alice signed in through the UI and friends with Bob, whose own location is already
 * stored. The device position is set with setDeviceLocation before anything is sent. Results are
 * read back through Bob's repository, Alice's history or backend state under its lock. tapMarker
 * works on the MapView found in the activity's view tree, because the markers live in its overlays
 * rather than in the Compose semantics.
 */
package com.zalririo.app

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.location.AutoShareIntervals
import com.zalririo.app.location.LocationAutoShareService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LocationTest : AppTest() {
    /**
     * A getter, so each use asks for the application context of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val bob = ApiRepository(rule.userContext("bob"))

    /** Alice signs up in the app and becomes Bob's friend; Bob shares his location. */
    private fun aliceAndBob() {
        runBlocking { bob.register("bob", "secret2", "Bob") }
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        runBlocking {
            ApiRepository(app).requestFriend("bob")
            bob.acceptFriend(bob.listFriends().single().id)
            bob.updateLocation(55.70, 37.50)
        }
    }

    @Test
    fun sharingNowPutsAliceOnBobsMapAndPausingHidesHer() {
        aliceAndBob()
        // Alice's position differs from Bob's (55.70, 37.50), so the assertions can tell whose
        // point was seen.
        setDeviceLocation(55.75, 37.62)
        ui.click("Отправить")
        ui.waitFor("Локация отправлена")
        val seen = runBlocking { bob.friendsLocations() }.single()
        assertEquals("alice", seen.user.username)
        // Coordinates must arrive unchanged, to within 1e-9 degrees.
        assertEquals(55.75, seen.latitude, 1e-9)
        assertEquals(37.62, seen.longitude, 1e-9)

        ui.click("Доступ")
        ui.click("Пауза 1 ч")
        ui.waitFor("Отправка приостановлена на 1 ч")
        // After the one-hour pause, Bob's friend locations must no longer include Alice.
        assertTrue(runBlocking { bob.friendsLocations() }.isEmpty())
    }

    @Test
    fun sosReachesTheFriendsWhoSeeAlice() {
        aliceAndBob()
        setDeviceLocation(55.75, 37.62)
        ui.click("SOS")
        ui.click("Отправить SOS")
        ui.waitFor("Уведомлено друзей: 1")
        val bobId = rule.backend.locked { users.values.single { it.username == "bob" }.id }
        // Exactly one push of type sos must have been queued for Bob, the only friend.
        assertEquals(1, rule.backend.locked { pushes.count { it.userId == bobId && it.data["type"] == "sos" } })
    }

    @Test
    fun historyTrackShowsThePointsAliceSent() {
        aliceAndBob()
        setDeviceLocation(55.75, 37.62)
        ui.click("Отправить")
        ui.waitFor("Локация отправлена")
        setDeviceLocation(55.76, 37.63)
        ui.click("Отправить")
        ui.click("Трек")
        // Both sends are stored, so the track reports two points.
        ui.waitFor("точек 2")
        ui.click("Скрыть трек")

        // A tap on the device's own preview marker selects no friend: the track stays Alice's.
        setDeviceLocation(55.77, 37.64)
        // A third position is set, but only as the device's own preview. It is not sent, so the
        // track still has two points.
        ui.click("Где я")
        tapMarker("Сейчас")
        ui.click("Трек")
        ui.waitFor("точек 2")
    }

    /** Taps the map's marker titled [title] where the map has drawn it. */
    private fun tapMarker(title: String) {
        // Idles Compose first so the map view is laid out with its current markers.
        compose.waitForIdle()
        ui.scenario!!.onActivity { activity ->
            val map = viewsUnder(activity.window.decorView).filterIsInstance<MapView>().single()
            // Draws the map once into an off-screen bitmap of its own size, so that the projection
            // and marker bounds used below come from a drawn frame.
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            val marker = map.overlays.filterIsInstance<Marker>().single { it.title == title }
            val at = map.projection.toPixels(marker.position, null)
            // The tap point sits half the icon's height above the marker's projected position,
            // aiming at the icon body rather than at its anchor.
            val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x.toFloat(), at.y - marker.icon.intrinsicHeight / 2f, 0)
            // Sends the tap straight to the overlay manager as a confirmed single tap, which is
            // the path that selects a marker.
            map.overlayManager.onSingleTapConfirmed(tap, map)
        }
    }

    @Test
    fun geofenceAroundBobIsCreatedEditedAndDeleted() {
        aliceAndBob()
        ui.click("Зоны")
        ui.click("Новая зона")
        ui.type("Название", "Дом Боба")
        ui.click("Сохранить")
        ui.waitFor("Геозона создана")
        // Waits for the message to go before editing, so the next step does not act while the
        // message is still shown.
        ui.waitGone("Геозона создана")
        // The new zone takes Bob's stored latitude, 55.70, and a radius of 200 because no size was
        // chosen.
        val zone = rule.backend.locked { geofences.values.single() }
        assertEquals(55.70, zone.latitude, 1e-9)
        assertEquals(200, zone.radius)
        ui.click("Изменить")
        ui.click("500 м")
        ui.click("Сохранить")
        ui.waitFor("Геозона сохранена")
        ui.waitGone("Геозона сохранена")
        assertEquals(500, rule.backend.locked { geofences.values.single().radius })
        ui.click("Удалить")
        ui.waitFor("Геозона удалена")
        assertTrue(rule.backend.locked { geofences.isEmpty() })
    }

    @Test
    fun withoutLocationPermissionTheTabShowsTheProvidersMessage() {
        aliceAndBob()
        // Unlike the other tests, no device location is set before sending.
        ui.click("Отправить")
        ui.waitFor("Нет доступа к геолокации")
    }

    @Test
    fun autoShareServiceSendsOnItsInterval() {
        // Alice registers only through the repository, and no activity is launched, so the service
        // runs on its own.
        runBlocking { ApiRepository(app).register("alice", "secret1", "Alice") }
        setDeviceLocation(55.75, 37.62)
        val intent = Intent(app, LocationAutoShareService::class.java)
            .putExtra(LocationAutoShareService.EXTRA_INTERVAL_SECONDS, AutoShareIntervals.LIVE)
        val service = Robolectric.buildService(LocationAutoShareService::class.java, intent).create().startCommand(0, 1)
        val history = { runBlocking { ApiRepository(app).locationHistory() }.points.size }
        val deadline = System.currentTimeMillis() + 30_000
        // Polls for up to 30 s until two history points exist. Each round sets the device location
        // again and drains the main looper so the service's timed work can run. The sleep gives
        // background requests time to finish.
        while (history() < 2 && System.currentTimeMillis() < deadline) {
            setDeviceLocation(55.75, 37.62)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(300)
        }
        assertEquals(2, history())
        // The service must still be in the foreground after sending. It is destroyed explicitly at
        // the end.
        assertTrue(shadowOf(service.get()).isForegroundStopped.not())
        service.destroy()
    }
}
