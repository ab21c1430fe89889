package com.zalririo.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatHubClient
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The chat thread, as Bob uses it in the app while Alice writes through her own hub connection. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatThreadTest {
    @get:Rule(order = 0)
    val rule = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 2)
    val ui = UiSteps(compose)

    private val alice = ApiRepository(rule.userContext("alice"))
    private val hub = ChatHubClient(alice.chatHubUrl()) { alice.token }
    private var chatId = 0

    @After
    fun disconnect() = hub.disconnect()

    /** Bob, a friend of Alice, signs in and opens their chat. */
    private fun openChatWithAlice(beforeOpen: () -> Unit = {}) {
        runBlocking { alice.register("alice", "secret1", "Alice") }
        ui.launch()
        ui.register("bob", "secret2", "Bob")
        chatId = runBlocking {
            val bob = ApiRepository(ApplicationProvider.getApplicationContext())
            bob.acceptFriend(alice.requestFriend("bob").id)
            alice.createOrGetDirectChat(bob.getProfile().id).id
        }
        runBlocking { hub.ensureConnected() }
        // Live events reach the app once its own hub connection is up.
        lateinit var app: MainViewModel
        ui.scenario!!.onActivity { app = ViewModelProvider(it)[MainViewModel::class.java] }
        compose.waitUntil(10_000) { app.chatHub.connected.value }
        beforeOpen()
        ui.click("Чаты")
        ui.click("Alice")
        ui.waitFor("Сообщение")
    }

    private fun send(text: String) {
        compose.onNode(hasText("Сообщение") and hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasContentDescription("Отправить", substring = true)).performClick()
    }

    private fun longPress(text: String) {
        compose.waitUntilAtLeastOneExists(hasText(text), 10_000)
        compose.onNode(hasText(text)).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    private fun waitForIcon(description: String) =
        compose.waitUntilAtLeastOneExists(hasContentDescription(description), 10_000)

    /** Starts listening at once, so that what the next step causes is not missed. */
    private fun <T> expect(next: suspend () -> T): Deferred<T> =
        CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { next() } }

    @Test
    fun messagesGoBothWaysWithDeliveredThenRead() {
        openChatWithAlice()
        runBlocking { hub.sendMessage(chatId, "привет") }
        ui.waitFor("привет")

        val incoming = expect { hub.incoming.first { it.text == "и тебе" } }
        send("и тебе")
        val mine: ChatMessageDto = runBlocking { incoming.await() }
        waitForIcon("Отправлено")
        runBlocking { hub.ackDelivered(listOf(mine.id)) }
        waitForIcon("Доставлено")
        runBlocking { hub.markChatRead(chatId) }
        waitForIcon("Прочитано")
    }

    @Test
    fun aReplyQuotesTheMessageAndTheQuoteJumpsBackToIt() {
        openChatWithAlice {
            runBlocking {
                hub.sendMessage(chatId, "вопрос")
                repeat(30) { hub.sendMessage(chatId, "заполнитель $it") }
            }
        }
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("вопрос")) }.isSuccess
        }
        longPress("вопрос")
        ui.click("Ответить")
        ui.waitFor("Ответ: Alice")
        send("ответ")
        compose.onNode(hasContentDescription("К последним сообщениям")).performClick()
        ui.waitFor("ответ")
        // Only the quote says "вопрос" now; the original is 30 messages up.
        assertEquals(1, compose.onAllNodes(hasText("вопрос")).fetchSemanticsNodes().size)
        compose.onNode(hasText("вопрос")).performClick()
        // The list moved up to the original, which the first filler follows.
        ui.waitFor("заполнитель 0")
        compose.onNode(hasText("вопрос")).assertExists()
    }

    @Test
    fun editAndDeleteReachTheOtherSide() {
        openChatWithAlice()
        send("опечтка")
        ui.waitFor("опечтка")
        longPress("опечтка")
        ui.click("Изменить")
        ui.waitFor("Редактирование")
        val edited = expect { hub.messageUpdates.first() }
        compose.onNode(hasText("опечтка") and hasSetTextAction()).performTextReplacement("опечатка")
        compose.onNode(hasContentDescription("Сохранить")).performClick()
        assertEquals("опечатка", runBlocking { edited.await() }.text)
        ui.waitFor("изм.")

        longPress("опечатка")
        ui.click("Удалить")
        ui.waitFor("Удалить сообщение?")
        val deleted = expect { hub.deletedMessages.first() }
        ui.click("Удалить")
        runBlocking { deleted.await() }
        ui.waitFor("Сообщение удалено")
    }

    @Test
    fun theOtherSidesTypingShowsInTheBar() {
        openChatWithAlice()
        runBlocking { hub.setChatActivity(chatId, "typing") }
        ui.waitFor("печатает…")
        runBlocking { hub.setChatActivity(chatId, null) }
        ui.waitGone("печатает…")
    }

    @Test
    fun aDraftLeftInTheThreadShowsInTheList() {
        openChatWithAlice()
        compose.onNode(hasText("Сообщение") and hasSetTextAction()).performTextReplacement("недописанное")
        compose.onNode(hasContentDescription("Назад")).performClick()
        ui.waitFor("Черновик: недописанное")
    }

    @Test
    fun aMessageSentOfflineIsKeptAsFailedAndSentByRetry() {
        openChatWithAlice { runBlocking { hub.sendMessage(chatId, "ты тут?") } }
        // Opening is done once the app has read Alice's message; only then does the network go.
        compose.waitUntil(10_000) { compose.waitForIdle(); rule.backend.locked { chats.getValue(chatId).lastRead.size } == 2 }
        rule.backend.goOffline()
        send("в пустоту")
        ui.waitFor("Повторить", 30_000)
        waitForIcon("Не отправлено")
        rule.backend.goOnline()
        ui.click("Повторить")
        waitForIcon("Отправлено")
        val stored = rule.backend.locked { chatMessages(chats.getValue(chatId)).map { it.text } }
        assertEquals(listOf("ты тут?", "в пустоту"), stored)
    }

    @Test
    fun scrollingUpLoadsOlderMessages() {
        openChatWithAlice {
            rule.backend.locked {
                val sender = users.values.first { it.username == "alice" }
                repeat(120) { newMessage(sender, chats.getValue(chatId), "старое $it") }
            }
        }
        // The thread opens with the newest 50; each scroll to the oldest loaded one brings the page before it.
        for (text in listOf("старое 70", "старое 20", "старое 0")) {
            compose.waitUntil(10_000) {
                runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
            }
        }
        ui.waitFor("старое 0")
    }
}
