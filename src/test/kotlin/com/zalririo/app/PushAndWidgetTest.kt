/*
 * Tests the push messaging service and the friends widget, mostly without a launched activity.
 * push builds a fresh service and passes a data message straight to onMessageReceived. The
 * notifications are read from the shadow notification manager, and their content intents are
 * checked for the extras that lead into the app. waitUntil drives the main looper in a polling
 * loop for work that finishes later, such as the token upload and widget updates. The widget test
 * ends by taking the backend offline, so a share must land in the offline queue.
 */
package com.zalririo.app

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatMuteStore
import com.zalririo.app.data.OfflineQueueStore
import com.zalririo.app.push.FcmTokenStore
import com.zalririo.app.push.NotificationCategory
import com.zalririo.app.push.NotificationPreferences
import com.zalririo.app.push.ZalriRioFirebaseMessagingService
import com.zalririo.app.widget.FriendsWidgetActionReceiver
import com.zalririo.app.widget.FriendsWidgetProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushAndWidgetTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read wraps the notification manager current for the running test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Drains the main looper and sleeps 50 ms between checks. check() fails the test with its
     * message once 10 s have passed.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun push(vararg data: Pair<String, String>) {
        // A new service per push. The message carries only the given data pairs as key-value data.
        val service = Robolectric.buildService(ZalriRioFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@push").setData(mapOf(*data)).build())
    }

    @Test
    fun newTokenIsStoredAndSentWhenSignedIn() {
        runBlocking { ApiRepository(app).register("alice", "secret1", "Alice") }
        Robolectric.buildService(ZalriRioFirebaseMessagingService::class.java).create().get().onNewToken("token-2")
        // The token is stored locally at once, while its upload to Alice's backend record is
        // waited for.
        assertEquals("token-2", FcmTokenStore.get(app))
        waitUntil { rule.backend.locked { users.values.single().fcmToken } == "token-2" }
    }

    @Test
    fun eachPushShowsItsNotificationWhereAllowedAndATapLeadsToItsScreen() {
        push("type" to "friend_request", "title" to "Заявка", "body" to "Bob хочет дружить", "friendship_id" to "7")
        val friendRequest = notifications.allNotifications.single()
        val opened = shadowOf(friendRequest.contentIntent).savedIntent
        // Tapping the friend-request notification must open the app with the friends flag set. The
        // intent is kept for the launch below.
        assertTrue(opened.getBooleanExtra(MainActivity.EXTRA_OPEN_FRIENDS, false))

        // The disabled SOS category and muted chat 5 must both show nothing, so only the friend
        // request remains.
        NotificationPreferences(app).setCategoryEnabled(NotificationCategory.Sos, false)
        push("type" to "sos", "body" to "SOS", "from_user_id" to "3")
        ChatMuteStore.setMuted(app, 5, true)
        push("type" to "chat_message", "body" to "тихо", "chat_id" to "5")
        assertEquals(1, notifications.allNotifications.size)

        push("type" to "chat_message", "title" to "Bob", "body" to "привет", "chat_id" to "6", "message_id" to "9")
        push("type" to "event_invite", "title" to "Пикник", "body" to "Приглашение", "event_id" to "4")
        val all = notifications.allNotifications
        // Three notifications are now present: the friend request, Bob's chat message and the
        // event invite, keyed below by title.
        assertEquals(3, all.size)
        val byTitle = all.associateBy { it.extras.getString(android.app.Notification.EXTRA_TITLE) }
        // Each tap intent carries its target: chat id 6 and event id 4.
        assertEquals(6, shadowOf(byTitle.getValue("Bob").contentIntent).savedIntent.getIntExtra(MainActivity.EXTRA_CHAT_ID, -1))
        assertEquals(4, shadowOf(byTitle.getValue("Пикник").contentIntent).savedIntent.getIntExtra(MainActivity.EXTRA_OPEN_EVENT_ID, -1))

        // Launches with the saved friend-request intent before anyone is signed in. After
        // registration the add-friend screen must be reached.
        ui.launch(Intent(opened))
        ui.register("alice", "secret1", "Alice")
        ui.waitFor("Добавить друга")
    }

    @Test
    fun tappingAChatPushOpensItsThread() {
        val alice = ApiRepository(rule.userContext("alice"))
        val bob = ApiRepository(app)
        val chatId = runBlocking {
            alice.register("alice", "secret1", "Alice")
            bob.register("bob", "secret2", "Bob")
            bob.acceptFriend(alice.requestFriend("bob").id)
            // The app context acts as Bob here, and the direct chat's id is what the push names.
            alice.createOrGetDirectChat(bob.getProfile().id).id
        }
        // The message is written straight into backend state, so the thread has content when the
        // push's intent opens it.
        rule.backend.locked { newMessage(users.values.first { it.username == "alice" }, chats.getValue(chatId), "привет") }
        push("type" to "chat_message", "title" to "Alice", "body" to "привет", "chat_id" to chatId.toString())
        ui.launch(Intent(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent))
        ui.waitFor("привет")
        // Waits for both the message text and the message field label, which together show that
        // the thread itself opened.
        ui.waitFor("Сообщение")
    }

    @Test
    fun widgetShowsFriendsAndItsShareNowSendsOrQueuesOffline() {
        val bob = ApiRepository(rule.userContext("bob"))
        val alice = ApiRepository(app)
        runBlocking {
            bob.register("bob", "secret2", "Bob")
            alice.register("alice", "secret1", "Alice")
            bob.acceptFriend(alice.requestFriend("bob").id)
            bob.updateLocation(55.70, 37.50)
        }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(FriendsWidgetProvider::class.java, R.layout.widget_friends)
        // The widget fills its first friend row in the background, and that row must begin with
        // Bob's name.
        waitUntil { widgets.getViewFor(widgetId).findViewById<TextView>(R.id.widget_friend_1)?.text?.startsWith("Bob") == true }

        setDeviceLocation(55.75, 37.62)
        val share = Intent(app, FriendsWidgetActionReceiver::class.java).setAction(FriendsWidgetActionReceiver.ACTION_SHARE)
        // The share action sends the device location, and Bob must then see Alice.
        app.sendBroadcast(share)
        waitUntil { runBlocking { bob.friendsLocations() }.isNotEmpty() }

        // With the backend offline, the same share must be queued, so the first of the pending
        // counts must reach 1.
        rule.backend.goOffline()
        app.sendBroadcast(share)
        waitUntil { OfflineQueueStore.pendingCounts(app).first == 1 }
    }
}
