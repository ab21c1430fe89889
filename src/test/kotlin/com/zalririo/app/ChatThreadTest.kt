/*
 * Tests the chat thread from Bob's side: each test opens his chat with Alice through
 * openChatWithAlice, sometimes seeding messages first, then drives one thread feature and checks
 * it on both ends. Alice's hub and chat id are read through the alice property, which
 * openChatWithAlice sets, so hub and chatId cannot be used before it has run.
 */
package com.zalririo.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ChatMessageDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The chat thread, as Bob uses it in the app while Alice writes through her own hub connection. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatThreadTest : ChatTestBase() {
    /**
     * Set by openChatWithAlice; reading it earlier throws.
     */
    private lateinit var alice: Friend
    private val hub get() = alice.hub
    private val chatId get() = alice.chatId

    /** Bob, a friend of Alice, signs in and opens their chat. */
    private fun openChatWithAlice(beforeOpen: () -> Unit = {}) {
        alice = signInBobWith("Alice").single()
        // beforeOpen runs once the accounts and chat exist but before the thread opens, so
        // messages it adds are there when the thread loads.
        beforeOpen()
        openChat("Alice")
    }

    @Test
    fun messagesGoBothWaysWithDeliveredThenRead() {
        openChatWithAlice()
        runBlocking { hub.sendMessage(chatId, "привет") }
        ui.waitFor("привет")

        // Filtering on the text means only Bob's reply ends the wait.
        val incoming = expect { hub.incoming.first { it.text == "и тебе" } }
        send("и тебе")
        val mine: ChatMessageDto = incoming.received()
        // A single tick shows the server has stored Bob's message.
        waitForIcon("Отправлено")
        // Alice acknowledges delivery first, then reads the chat, so each tick state is seen in
        // turn.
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
                // Thirty fillers push the question well above the newest messages.
                repeat(30) { hub.sendMessage(chatId, "заполнитель $it") }
            }
        }
        compose.waitUntil(10_000) {
            // Scrolling throws until the question is loaded into the list, so it is retried inside
            // the wait.
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("вопрос")) }.isSuccess
        }
        longPress("вопрос")
        ui.click("Ответить")
        // The reply banner names the author of the quoted message.
        ui.waitFor("Ответ: Alice")
        send("ответ")
        // Jumping to the newest messages leaves the original far above the screen.
        compose.onNode(hasContentDescription("К последним сообщениям")).performClick()
        ui.waitFor("ответ")
        // Only the quote says "вопрос" now; the original is 30 messages up.
        assertEquals(1, compose.onAllNodes(hasText("вопрос")).fetchSemanticsNodes().size)
        compose.onNode(hasText("вопрос")).performClick()
        // The list moved up to the original, which the first filler follows.
        ui.waitFor("заполнитель 0")
        // The original is now on screen, next to its first filler.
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
        // The composer holds the old text while editing, and it is replaced with the corrected
        // one.
        compose.onNode(hasText("опечтка") and hasSetTextAction()).performTextReplacement("опечатка")
        compose.onNode(hasContentDescription("Сохранить")).performClick()
        assertEquals("опечатка", edited.received().text)
        // The edited marker appears on the bubble.
        ui.waitFor("изм.")

        longPress("опечатка")
        ui.click("Удалить")
        ui.waitFor("Удалить сообщение?")
        val deleted = expect { hub.deletedMessages.first() }
        ui.click("Удалить")
        deleted.received()
        ui.waitFor("Сообщение удалено")
    }

    @Test
    fun theOtherSidesTypingShowsInTheBar() {
        openChatWithAlice()
        runBlocking { hub.setChatActivity(chatId, "typing") }
        ui.waitFor("печатает…")
        // A null activity clears the typing state.
        runBlocking { hub.setChatActivity(chatId, null) }
        ui.waitGone("печатает…")
    }

    @Test
    fun aDraftLeftInTheThreadShowsInTheList() {
        openChatWithAlice()
        compose.onNode(hasText("Сообщение") and hasSetTextAction()).performTextReplacement("недописанное")
        // Leaving without sending keeps the text as a draft.
        compose.onNode(hasContentDescription("Назад")).performClick()
        ui.waitFor("Черновик: недописанное")
    }

    @Test
    fun aMessageSentOfflineIsKeptAsFailedAndSentByRetry() {
        openChatWithAlice { runBlocking { hub.sendMessage(chatId, "ты тут?") } }
        // The network goes once the app has read Alice's message, live or as the thread opened; a load
        // of the thread still under way then fails, and its snackbar is waited out by send.
        compose.waitUntil(10_000) { compose.waitForIdle(); rule.backend.locked { chats.getValue(chatId).lastRead.size } == 2 }
        rule.backend.goOffline()
        send("в пустоту")
        ui.waitFor("Повторить", 30_000)
        // The failed message stays in the thread with its unsent icon.
        waitForIcon("Не отправлено")
        rule.backend.goOnline()
        ui.click("Повторить")
        waitForIcon("Отправлено")
        val stored = rule.backend.locked { chatMessages(chats.getValue(chatId)).map { it.text } }
        // The retry stores exactly one copy of the message, right after Alice's.
        assertEquals(listOf("ты тут?", "в пустоту"), stored)
    }

    @Test
    fun scrollingUpLoadsOlderMessages() {
        openChatWithAlice {
            rule.backend.locked {
                val sender = users.values.first { it.username == "alice" }
                // 120 messages are written straight into the backend, from старое 0 to старое 119.
                repeat(120) { newMessage(sender, chats.getValue(chatId), "старое $it") }
            }
        }
        // The thread opens with the newest 50; each scroll to the oldest loaded one brings the page before it.
        for (text in listOf("старое 70", "старое 20", "старое 0")) {
            compose.waitUntil(10_000) {
                runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
            }
        }
        // The oldest message is on screen once every page has loaded.
        ui.waitFor("старое 0")
    }
}
