package com.zalririo.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatHubClient
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatsTest {
    @get:Rule(order = 0)
    val rule = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 2)
    val ui = UiSteps(compose)

    @Test
    fun chatListShowsANewMessageWithItsUnreadCountLive() {
        val alice = ApiRepository(rule.userContext("alice"))
        runBlocking { alice.register("alice", "secret1", "Alice") }
        ui.launch()
        ui.register("bob", "secret2", "Bob")
        val chatId = runBlocking {
            val bob = ApiRepository(ApplicationProvider.getApplicationContext())
            bob.acceptFriend(alice.requestFriend("bob").id)
            alice.createOrGetDirectChat(bob.getProfile().id).id
        }
        ui.click("Чаты")
        ui.waitFor("Alice")
        ui.waitFor("Нет сообщений")
        val hub = ChatHubClient(alice.chatHubUrl()) { alice.token }
        runBlocking { hub.sendMessage(chatId, "привет") }
        ui.waitFor("привет")
        ui.waitFor("1")
        hub.disconnect()
    }
}
