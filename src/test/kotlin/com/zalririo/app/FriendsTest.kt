/*
 * Covers the friends features against the shared backend. Alice works through the app UI, while
 * other users act through ApiRepository instances on their own contexts. Outcomes are checked both
 * in the UI and in backend state read under its lock, the latter mostly through the friendship
 * helper. The tests cover adding by login and by Telegram handle, the favourite flag, the location
 * sharing toggle, removal, the invite link with its share chooser and QR code, and the photo
 * preview dialog. Each test registers any other users before launching the app, so they already
 * exist when Alice acts.
 */
package com.zalririo.app

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ApiRepository
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class FriendsTest : AppTest() {
    /**
     * Looks up both users by username and returns the friendship that has both ids, or null when
     * there is none. single() throws if a username is missing or repeated. singleOrNull throws if
     * more than one friendship matches.
     */
    private fun friendship(a: String, b: String) = rule.backend.locked {
        val ids = listOf(a, b).map { name -> users.values.single { it.username == name }.id }
        friendships.values.singleOrNull { it.has(ids[0]) && it.has(ids[1]) }
    }

    /**
     * Goes to the map tab and back to friends, so the friends screen is entered anew after changes
     * made outside the UI.
     */
    private fun openFriendsTab() {
        ui.click("Карта")
        ui.click("Друзья")
    }

    @Test
    fun addsByUsernameAndTelegramAndBothSeeEachOtherAfterAccepting() {
        val bob = ApiRepository(rule.userContext("bob"))
        val carol = ApiRepository(rule.userContext("carol"))
        runBlocking {
            bob.register("bob", "secret2", "Bob")
            carol.register("carol", "secret3", "Carol")
            carol.linkTelegram("carol_tg")
        }
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        ui.click("Друзья")
        // An unknown login is tried first, to check the not-found message before the real request.
        ui.type("Логин", "nobody")
        ui.click("Добавить")
        ui.waitFor("Пользователь не найден")
        ui.type("Логин", "bob")
        ui.click("Добавить")
        ui.waitFor("Заявка отправлена — ожидает подтверждения")
        ui.type("Telegram", "@carol_tg")
        // The handle is typed with a leading @ although it was linked as carol_tg, so the lookup
        // must match it in that form.
        ui.click("В Телеге")
        ui.waitFor("Carol")
        runBlocking {
            bob.acceptFriend(bob.listFriends().single().id)
            carol.acceptFriend(carol.listFriends().single().id)
            // Bob's list must hold the accepted friendship with Alice's display name, not only the
            // pending request.
            assertEquals("Alice", bob.listFriends().single { it.status == "accepted" }.user.display_name)
        }
        openFriendsTab()
        ui.waitFor("Показывать мою локацию")
        // Two location toggles, one per accepted friend, show that both Bob and Carol are on
        // Alice's list.
        assertEquals(2, compose.onAllNodes(hasText("Показывать мою локацию")).fetchSemanticsNodes().size)
    }

    @Test
    fun favouriteSharingAndRemovalReachTheBackend() {
        val bob = ApiRepository(rule.userContext("bob"))
        runBlocking { bob.register("bob", "secret2", "Bob") }
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        val app = ApiRepository(ApplicationProvider.getApplicationContext())
        runBlocking {
            app.requestFriend("bob")
            bob.acceptFriend(bob.listFriends().single().id)
            // Alice reports a location so there is something for Bob to see. Her sharing toggle is
            // then checked through Bob's friendsLocations.
            app.updateLocation(55.75, 37.62)
        }
        ui.click("Друзья")
        ui.waitFor("Показывать мою локацию")

        compose.onNodeWithContentDescription("В избранное").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Убрать из избранного"), 5_000)
        val aliceId = rule.backend.locked { users.values.single { it.username == "alice" }.id }
        // favorite holds one flag per user id, and Alice's entry must be true after her click.
        assertTrue(friendship("alice", "bob")!!.favorite.getValue(aliceId))

        assertEquals(1, runBlocking { bob.friendsLocations() }.size)
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5_000) { runBlocking { bob.friendsLocations() }.isEmpty() }
        // Waits for the toggle to be enabled and off again before clicking it a second time.
        // Otherwise the second click could land while the first change is still being sent.
        compose.waitUntilAtLeastOneExists(isToggleable() and isEnabled() and isOff(), 5_000)
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5_000) { runBlocking { bob.friendsLocations() }.size == 1 }

        // A long press on Bob's name opens the menu with the remove action.
        compose.onNodeWithText("Bob").performTouchInput { longClick() }
        ui.click("Удалить")
        compose.waitUntil(5_000) { friendship("alice", "bob") == null }
    }

    @Test
    fun inviteLinkAndQrShowAndTheCodeMakesFriends() {
        val scenario = ui.launch()
        ui.register("alice", "secret1", "Alice")
        ui.click("Друзья")
        ui.click("Поделиться ссылкой")
        // Alice is the only user at this point, so single() yields her invite code.
        val code = rule.backend.locked { users.values.single().inviteCode }
        // The share button starts a chooser. The loop polls until the wrapped intent's text holds
        // the /i/ path with the code. nextStartedActivity removes what it returns, so each poll
        // sees only newly started activities.
        compose.waitUntil(5_000) {
            var started: Intent? = null
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            started?.action == Intent.ACTION_CHOOSER &&
                started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                    .getStringExtra(Intent.EXTRA_TEXT)!!.contains("/i/$code")
        }
        ui.click("Показать QR-код")
        ui.waitFor("QR-код приглашения")
        ui.waitFor("https://app.example/i/$code")

        val dave = ApiRepository(rule.userContext("dave"))
        runBlocking {
            dave.register("dave", "secret4", "Dave")
            // Dave uses the code, which creates a request Alice sees as incoming. After she
            // accepts, Dave's side must show the friendship as accepted and not incoming.
            dave.requestFriendByInvite(code)
        }
        // The QR dialog must still be open after Dave's request arrives in the background.
        compose.onNodeWithContentDescription("QR-код приглашения").assertExists()
        openFriendsTab()
        ui.waitFor("Хочет добавить вас в друзья")
        ui.click("Принять")
        ui.waitFor("Теперь вы друзья")
        assertEquals("accepted", runBlocking { dave.listFriends() }.single().status)
        assertFalse(runBlocking { dave.listFriends() }.single().is_incoming)
    }

    @Test
    fun aFriendsPhotoOpensInAPreviewThatTheBackdropCloses() {
        val bob = ApiRepository(rule.userContext("bob"))
        runBlocking {
            bob.register("bob", "secret2", "Bob")
            // Uploads 64 bytes labelled as a PNG, so Bob has an avatar and the friends list offers
            // his photo.
            bob.uploadAvatar(MultipartBody.Part.createFormData("file", "bob.png", ByteArray(64).toRequestBody("image/png".toMediaType())))
        }
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        // requestFriend returns the new friendship, and Bob accepts it by that id without listing
        // first.
        runBlocking { bob.acceptFriend(ApiRepository(ApplicationProvider.getApplicationContext()).requestFriend("bob").id) }
        ui.click("Друзья")
        compose.waitUntilAtLeastOneExists(hasContentDescription("Фото Bob"), 10_000)
        compose.onNodeWithContentDescription("Фото Bob").performClick()
        // Matches nodes inside any dialog, which tells the preview apart from the same name and
        // photo in the list behind it.
        val preview = hasAnyAncestor(isDialog())
        compose.waitUntilAtLeastOneExists(hasText("Bob") and preview, 5_000)
        compose.onNode(hasContentDescription("Фото Bob") and preview).assertExists()
        // A tap at 10,10 px within the dialog node falls on the backdrop, and it must dismiss the
        // preview.
        compose.onNode(isDialog()).performTouchInput { click(Offset(10f, 10f)) }
        compose.waitUntilDoesNotExist(isDialog(), 5_000)
    }
}
