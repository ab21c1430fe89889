/*
 * Checks that the chat list updates live for a user signed in through the shared chat fixture. A
 * message from the other side appears with an unread badge of 1. The badge clears only after the
 * chat is opened and the backend has recorded the read.
 */
package com.zalririo.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatsTest : ChatTestBase() {
    @Test
    fun chatListShowsANewMessageWithItsUnreadCountLiveUntilTheChatIsOpened() {
        val alice = signInBobWith("Alice").single()
        ui.waitFor("Нет сообщений")
        runBlocking { alice.hub.sendMessage(alice.chatId, "привет") }
        ui.waitFor("привет")
        compose.waitUntilExactlyOneExists(hasText("1"), 10_000)
        openChat("Alice")
        // Polls, idling Compose each time, until the backend holds two lastRead entries for this
        // chat. Leaving before then could let the list still show the badge.
        compose.waitUntil(10_000) { compose.waitForIdle(); rule.backend.locked { chats.getValue(alice.chatId).lastRead.size } == 2 }
        clickIcon("Назад")
        ui.waitFor("привет")
        compose.waitUntilDoesNotExist(hasText("1"), 10_000)
    }
}
