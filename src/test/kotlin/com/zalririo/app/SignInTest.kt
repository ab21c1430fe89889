/*
 * Runs the sign-in flows end to end against the test backend. The flows are registration with FCM
 * token upload and its removal on logout, the error text for a wrong password, a password reset
 * whose code is read from the backend's resetCodes, and an invite link opened while signed out.
 * Accounts a test needs in advance are made through ApiRepository inside runBlocking, each with
 * its own rule.userContext. The app therefore starts signed out while the backend already knows
 * them.
 */
package com.zalririo.app

import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ApiRepository
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ApplicationProvider
import com.zalririo.app.push.FcmTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest() {
    @Test
    fun newUserRegistersLogsOutAndLogsInAgain() {
        // Saved before launch, so a token already exists when the account is created.
        FcmTokenStore.save(ApplicationProvider.getApplicationContext(), "fcm-1")
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        ui.click("Ещё")
        ui.waitFor("@alice")
        assertEquals("fcm-1", rule.backend.locked { users.values.single().fcmToken })
        ui.click("Выйти")
        ui.waitFor("Забыли пароль?")
        // Logout must also clear the token on the backend, not only on the device.
        assertNull(rule.backend.locked { users.values.single().fcmToken })
        ui.login("alice", "secret1")
        ui.waitFor("Ещё")
    }

    @Test
    fun wrongPasswordShowsTheMappedRussianError() {
        // Created through the API rather than the UI, so the login form is the first thing the
        // test uses.
        runBlocking { ApiRepository(rule.userContext("alice")).register("alice", "secret1", "Alice") }
        ui.launch()
        ui.login("alice", "wrong-password")
        ui.waitFor("Неверный логин или пароль")
    }

    @Test
    fun passwordIsResetWithTheCodeThatTheBackendIssued() {
        runBlocking {
            val alice = ApiRepository(rule.userContext("alice"))
            alice.register("alice", "secret1", "Alice")
            // A reset needs a linked Telegram name; the code is not shown in the app, so the test
            // takes it from the backend state.
            alice.linkTelegram("@alice_tg")
        }
        ui.launch()
        ui.click("Начать")
        ui.click("Забыли пароль?")
        ui.type("Имя пользователя", "alice")
        ui.type("Telegram username", "@alice_tg")
        ui.click("Получить код")
        ui.waitFor("Код из Telegram")
        val code = rule.backend.locked { resetCodes.getValue("alice") }
        ui.type("Код из Telegram", code)
        ui.type("Новый пароль", "fresh-secret")
        ui.click("Сменить пароль")
        ui.waitFor("Пароль изменён")
        ui.login("alice", "fresh-secret")
        ui.waitFor("Ещё")
    }

    @Test
    fun inviteLinkOpenedSignedOutEndsAsAFriendRequestAfterSignIn() {
        val inviter = ApiRepository(rule.userContext("inviter"))
        val code = runBlocking {
            inviter.register("inviter", "secret1", "Inviter")
            inviter.getInvite().invite_code
        }
        // The invite link is the launching intent; the code must outlive the whole registration
        // flow to be used afterwards.
        ui.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/i/$code")))
        ui.register("bob", "secret2", "Bob")
        ui.waitFor("Заявка в друзья отправлена")
        val request = runBlocking { inviter.listFriends() }.single()
        assertEquals("bob", request.user.username)
        // The list is the inviter's, so is_incoming being true means bob sent the request to the
        // inviter.
        assertTrue(request.is_incoming)
    }
}
