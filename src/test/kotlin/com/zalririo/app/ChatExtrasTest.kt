/*
 * Drives Bob's copy of the app through the chat extras, while his friends act through their own
 * hub connections and the test backend. Each test signs Bob in with friends through signInBobWith
 * and opens a thread or the list. Before any UI step that causes a server event, it arms a
 * listener with expect, then reads that event with received, so the event cannot pass before
 * anyone is listening. Some tests write straight into the backend inside rule.backend.locked, to
 * seed messages or to move its clock. Screens are found by the app's Russian visible texts and
 * content descriptions, so changing those strings breaks the matching tests.
 */
package com.zalririo.app

import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.zalririo.app.push.ZalriRioFirebaseMessagingService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDateTime

/** Reactions, pins, polls, stickers, readers, selection, search, scheduled messages, groups, mute and pinned chats. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatExtrasTest : ChatTestBase() {

    @Test
    fun reactionsGoBothWays() {
        val alice = signInBobWith("Alice").single()
        // The sent message is kept so that Alice can react to it later by its id.
        val lunch = runBlocking { alice.hub.sendMessage(alice.chatId, "обед?") }
        openChat("Alice")
        // Armed before the long press so the reaction update Bob's tap causes is caught; it is
        // awaited only after the tap.
        val reacted = expect { alice.hub.reactionUpdates.first() }
        longPress("обед?")
        ui.click("👍")
        // Alice must see exactly one reaction, the thumb Bob chose, before Bob's own bubble is
        // checked for its count.
        assertEquals(listOf("👍"), reacted.received().reactions.map { it.emoji })
        ui.waitFor("👍 1")
        // Alice reacts from her side with a different emoji, which checks the other direction
        // arrives live in Bob's thread.
        runBlocking { alice.hub.toggleReaction(lunch.id, "❤️") }
        ui.waitFor("❤️ 1")
    }

    @Test
    fun aPinnedMessageShowsAboveTheThreadUntilUnpinned() {
        val alice = signInBobWith("Alice").single()
        runBlocking { alice.hub.sendMessage(alice.chatId, "адрес: Ленина 1") }
        openChat("Alice")
        // The pin update must be listened for before the menu is used; its pinned_message carries
        // the pinned text that is checked below.
        val pinned = expect { alice.hub.pinnedUpdates.first() }
        longPress("адрес: Ленина 1")
        ui.click("Закрепить")
        // The banner above the thread is recognised by its label.
        ui.waitFor("Закреплённое")
        assertEquals("адрес: Ленина 1", pinned.received().pinned_message?.text)
        longPress("адрес: Ленина 1")
        ui.click("Открепить")
        // Unpinning from the same message menu must remove the banner again.
        ui.waitGone("Закреплённое")
    }

    @Test
    fun aPollIsCreatedAndVotedOn() {
        val alice = signInBobWith("Alice").single()
        openChat("Alice")
        clickIcon("Вложение")
        ui.click("Опрос")
        ui.type("Вопрос", "Куда идём?")
        ui.type("Вариант 1", "Кино")
        ui.type("Вариант 2", "Парк")
        // Takes the first incoming message that carries a poll, skipping any plain messages that
        // come before it.
        val created = expect { alice.hub.incoming.first { it.poll != null } }
        ui.click("Создать опрос")
        val poll = created.received()
        // Alice votes for Парк, finding the option's id by its text, so one voter is counted
        // before Bob votes.
        runBlocking { alice.hub.votePoll(poll.id, listOf(poll.poll!!.options.first { it.text == "Парк" }.id)) }
        ui.waitFor("Проголосовали: 1")
        // Bob's vote is the second, so the update with total_voters 2 is the one his tap causes;
        // earlier updates are skipped.
        val voted = expect { alice.hub.pollUpdates.first { it.poll.total_voters == 2 } }
        ui.click("Кино")
        // Кино had no votes before Bob's tap, so it must now count exactly one.
        assertEquals(1, voted.received().poll.options.first { it.text == "Кино" }.votes)
    }

    @Test
    fun aStickerIsSent() {
        val alice = signInBobWith("Alice").single()
        openChat("Alice")
        clickIcon("Вложение")
        ui.click("Стикер")
        val sticker = expect { alice.hub.incoming.first() }
        ui.click("🐱")
        val sent = sticker.received()
        // A sticker travels as a message whose message_type is sticker and whose text is the emoji
        // itself.
        assertEquals("sticker" to "🐱", sent.message_type to sent.text)
    }

    @Test
    fun theReadersOfMyMessageAreListed() {
        val alice = signInBobWith("Alice").single()
        openChat("Alice")
        val arrived = expect { alice.hub.incoming.first() }
        send("кто видел?")
        // Bob's message must reach Alice before she marks the chat read, or there would be nothing
        // of his for her to read.
        arrived.received()
        runBlocking { alice.hub.markChatRead(alice.chatId) }
        // The read tick shows that the read state reached Bob before his message's menu is opened.
        waitForIcon("Прочитано")
        longPress("кто видел?")
        ui.click("Кто прочитал")
        ui.waitFor("Alice: прочитано")
    }

    @Test
    fun twoSelectedMessagesAreForwardedThenDeleted() {
        // Carol is the target of the forward; the messages live in the chat with Alice.
        val (alice, carol) = signInBobWith("Alice", "Carol")
        openChat("Alice")
        send("раз")
        ui.waitFor("раз")
        send("два")
        ui.waitFor("два")

        longPress("раз")
        // Choosing Выбрать starts selection mode with the pressed message, and the next tap adds a
        // second one.
        ui.click("Выбрать")
        ui.click("два")
        ui.waitFor("Выбрано: 2")
        // Carol's first two incoming messages are collected in order, so the assertion also checks
        // the order is kept.
        val forwarded = expect { carol.hub.incoming.take(2).toList() }
        ui.click("Переслать")
        ui.click("Carol")
        assertEquals(listOf("раз", "два"), forwarded.received().map { it.text })

        // Selection mode ended with the forward, so it is entered again before deleting.
        longPress("раз")
        ui.click("Выбрать")
        ui.click("два")
        val deleted = expect { alice.hub.deletedMessages.take(2).toList() }
        ui.click("Удалить")
        ui.waitFor("Удалить сообщения (2)?")
        // The toolbar action and the confirm button both say Удалить, so the confirm button is
        // picked by having a dialog ancestor.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(2, deleted.received().size)
        // Both bubbles stay in the thread and turn into the deleted placeholder rather than
        // vanishing.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Сообщение удалено")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun aSearchHitOpensItsThreadAtTheMessage() {
        val alice = signInBobWith("Alice").single()
        // The messages are written straight into the backend: the hit first, then sixty later ones
        // that bury it, so finding it depends on the search opening the thread at that message.
        rule.backend.locked {
            val sender = users.values.first { it.username == "alice" }
            newMessage(sender, chats.getValue(alice.chatId), "секретное слово")
            repeat(60) { newMessage(sender, chats.getValue(alice.chatId), "потом $it") }
        }
        clickIcon("Поиск по сообщениям")
        ui.type("Текст сообщения", "секретное")
        ui.click("секретное слово")
        // The composer hint shows the thread has opened; the hit's text must then be visible in
        // it.
        ui.waitFor("Сообщение")
        ui.waitFor("секретное слово")
    }

    /** Long-presses send and picks [at] in the date and time dialogs, as the user would. */
    private fun schedule(text: String, at: LocalDateTime) {
        // The composer is the text field whose hint is Сообщение.
        compose.onNode(hasText("Сообщение") and hasSetTextAction()).performTextReplacement(text)
        // A long press on send, not a tap, opens the date and time pickers.
        compose.onNode(hasContentDescription("Отправить", substring = true)).performTouchInput { longClick() }
        // Idling lets the press open the date dialog, because getLatestDialog only sees dialogs
        // that have been shown.
        compose.waitForIdle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePickerDialog counts months from zero, while LocalDateTime counts from one, so
            // March is 3 in at and 2 here.
            updateDate(at.year, at.monthValue - 1, at.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The time dialog appears only after the date has been confirmed.
        compose.waitForIdle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(at.hour, at.minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.waitForIdle()
    }

    @Test
    fun aScheduledMessageArrivesOnTimeAndAnotherIsCancelled() {
        signInBobWith("Alice")
        openChat("Alice")
        // Three minutes ahead keeps the time in the future while the backend's clock is still
        // real.
        schedule("позже", LocalDateTime.now().plusMinutes(3))
        ui.waitFor("Отложенные: 1")
        // Moving the backend's clock five minutes on passes the due time, so it delivers the
        // message without waiting.
        rule.backend.locked { clockOffset = Duration.ofMinutes(5) }
        ui.waitFor("позже")
        // The counter goes away once no scheduled message is left.
        ui.waitGone("Отложенные")

        // The notice from the first scheduling is waited out before the composer is used again.
        ui.waitGone("Сообщение запланировано")
        // Ten minutes ahead is still in the future after the five-minute clock offset, so this one
        // stays pending until it is cancelled.
        schedule("не надо", LocalDateTime.now().plusMinutes(10))
        ui.click("Отложенные: 1")
        ui.click("Отменить")
        ui.waitGone("не надо")
        // Cancelling must leave no pending entry in the backend's scheduled store, not only hide
        // the message in the app.
        assertTrue(rule.backend.locked { scheduled.values.none { it.status == "pending" } })
    }

    @Test
    fun aGroupIsCreatedAndAMemberAdded() {
        val friends = signInBobWith("Alice", "Carol", "Dave")
        clickIcon("Новая группа")
        ui.type("Название группы", "Поход")
        ui.click("Alice")
        ui.click("Carol")
        ui.click("Создать")
        // Bob and the two friends he picked make three members.
        ui.waitFor("3 участника")
        ui.click("Поход")
        ui.click("Добавить участников")
        ui.click("Dave")
        ui.click("Добавить")
        // Adding Dave raises the count to four.
        ui.waitFor("4 участника")
        // The third friend is Dave, who was added only after creation, and he must see the group
        // in his own chat list.
        assertTrue(runBlocking { friends[2].repo.listChats() }.any { it.title == "Поход" })
    }

    @Test
    fun aMutedChatsPushIsNotShown() {
        val alice = signInBobWith("Alice").single()
        openChat("Alice")
        // Mutes the chat from inside its thread.
        clickIcon("Выключить уведомления")
        clickIcon("Назад")
        // The muted marker in the list shows the setting took effect before the push arrives.
        waitForIcon("Без звука")
        // The push service is built by Robolectric and given a data message directly, as the push
        // library would deliver one.
        val service = Robolectric.buildService(ZalriRioFirebaseMessagingService::class.java).create().get()
        // The chat_id ties this push to the muted chat, so it must not post a notification.
        service.onMessageReceived(
            RemoteMessage.Builder("app@push")
                .setData(mapOf("type" to "chat_message", "title" to "Alice", "body" to "тихо", "chat_id" to alice.chatId.toString()))
                .build(),
        )
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Robolectric's notification manager records every posted notification, so an empty list
        // means none was shown.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun aPinnedChatLeadsTheList() {
        val friends = signInBobWith("Alice", "Carol")
        // The list has loaded before the messages come, so that a late load does not hide them.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Нет сообщений")).fetchSemanticsNodes().size == 2 }
        // Each friend writes once into their own chat with Bob.
        runBlocking { friends.forEach { it.hub.sendMessage(it.chatId, "от ${it.name}") } }
        friends.forEach { ui.waitFor("от ${it.name}") }
        fun top(name: String) = compose.onNode(hasText(name)).fetchSemanticsNode().boundsInRoot.top
        // A larger top means lower on screen, so the pinned chat is whichever one the messages'
        // arrival left lower, and the test does not depend on which friend that is.
        val lower = friends.maxBy { top(it.name) }.name
        val upper = friends.single { it.name != lower }.name
        openChat(lower)
        longPress("от $lower")
        ui.click("Закрепить чат")
        clickIcon("Назад")
        // The other chat being shown confirms the list has been drawn again.
        ui.waitFor(upper)
        // The pinned chat must now sit above the other one.
        assertTrue(top(lower) < top(upper))
    }

    @Test
    fun aPinnedChatIsNotPinnedForTheNextUser() {
        val carol = signInBobWith("Carol").single()
        // Dave is made by hand, not through signInBobWith, because he befriends Carol rather than
        // Bob.
        val dave = Friend("Dave")
        runBlocking {
            carol.hub.sendMessage(carol.chatId, "от Carol")
            dave.repo.register("dave", "secret4", "Dave")
            // Dave asks Carol, and Carol accepts through her own repository.
            carol.repo.acceptFriend(dave.repo.requestFriend("carol").id)
            // The direct chat is opened between Dave and Carol, found through Carol's profile id.
            dave.chatId = dave.repo.createOrGetDirectChat(carol.repo.getProfile().id).id
            dave.hub.sendMessage(dave.chatId, "от Dave")
        }
        openChat("Carol")
        // Bob pins his chat with Carol before signing out.
        longPress("от Carol")
        ui.click("Закрепить чат")
        clickIcon("Назад")
        ui.click("Ещё")
        ui.click("Выйти")
        // Carol signs in on the same device that Bob used.
        ui.login("carol", "secret1")
        ui.click("Чаты")
        ui.waitFor("от Dave")
        ui.waitFor("от Carol")
        // Dave wrote last, so his chat leads Carol's list; Bob's pin stays with Bob.
        fun top(title: String) = compose.onNode(hasText(title)).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Dave") < top("Bob"))
    }
}
