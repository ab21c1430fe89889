/*
 * Sets up chat tests in which Bob uses the app through ui and compose, while each Friend acts from
 * the server side with an ApiRepository and a ChatHubClient of their own. signInBobWith does the
 * setup in a fixed order: friends register, the app launches and Bob registers, friendships and
 * direct chats are made, and it waits until the app's hub is connected. Event checks go in pairs:
 * expect starts listening before the step that causes an event, and received waits for it while
 * the main thread keeps running. Every friend hub is collected and disconnected after each test.
 */
package com.zalririo.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatHubClient
import com.zalririo.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After

/** Bob uses the app; his friends write through their own hub connections. */
@OptIn(ExperimentalTestApi::class)
abstract class ChatTestBase : AppTest() {
    /**
     * Each Friend adds its hub here when it is created, so the After step can disconnect them all.
     */
    private val hubs = mutableListOf<ChatHubClient>()

    @After
    fun disconnectHubs() = hubs.forEach { it.disconnect() }

    inner class Friend(val name: String) {
        /**
         * Each friend gets a separate user context, keyed by the lowercased name, so its session
         * is kept apart from Bob's.
         */
        val repo = ApiRepository(rule.userContext(name.lowercase()))
        /**
         * The token lambda reads repo.token on every use, so it sees the token set by a later
         * register.
         */
        val hub = ChatHubClient(repo.chatHubUrl()) { repo.token }.also { hubs += it }
        /**
         * Zero until signInBobWith, or the test, sets it to the direct chat's id.
         */
        var chatId = 0
    }

    /** Bob signs up in the app with [names] as friends, each with a direct chat, and opens the Chats tab. */
    fun signInBobWith(vararg names: String): List<Friend> {
        val friends = names.map { Friend(it) }
        // Friends register before the app launches, so Bob can be befriended as soon as he exists.
        runBlocking { friends.forEach { it.repo.register(it.name.lowercase(), "secret1", it.name) } }
        ui.launch()
        ui.register("bob", "secret2", "Bob")
        runBlocking {
            val bob = ApiRepository(ApplicationProvider.getApplicationContext())
            friends.forEach {
                // Each friend asks Bob, and Bob accepts through a repository on the app's own
                // context, which his registration signed in.
                bob.acceptFriend(it.repo.requestFriend("bob").id)
                it.chatId = it.repo.createOrGetDirectChat(bob.getProfile().id).id
                // The friend's hub is connected here, so later sends and listeners work at once.
                it.hub.ensureConnected()
            }
        }
        // Live events reach the app once its own hub connection is up.
        lateinit var app: MainViewModel
        ui.scenario!!.onActivity { app = ViewModelProvider(it)[MainViewModel::class.java] }
        // Waits until the app's hub is connected, so live events sent from here on reach the app.
        compose.waitUntil(10_000) { app.chatHub.connected.value }
        ui.click("Чаты")
        return friends
    }

    fun openChat(title: String) {
        ui.click(title)
        // The composer hint shows that the thread has opened.
        ui.waitFor("Сообщение")
    }

    fun send(text: String) {
        compose.onNode(hasText("Сообщение") and hasSetTextAction()).performTextReplacement(text)
        // The button rests for a moment after each send, and a snackbar over the composer takes the tap until it goes.
        compose.waitUntilAtLeastOneExists(hasContentDescription("Отправить", substring = true) and isEnabled(), 5_000)
        compose.waitUntilDoesNotExist(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss), 10_000)
        compose.onNode(hasContentDescription("Отправить", substring = true)).performClick()
    }

    fun longPress(text: String) {
        compose.waitUntilAtLeastOneExists(hasText(text), 10_000)
        compose.onNode(hasText(text)).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    fun waitForIcon(description: String) =
        compose.waitUntilAtLeastOneExists(hasContentDescription(description), 10_000)

    fun clickIcon(description: String) {
        waitForIcon(description)
        compose.onNode(hasContentDescription(description)).performClick()
        compose.waitForIdle()
    }

    /** What the deferred listener got, while the app's main thread goes on working. */
    fun <T> Deferred<T>.received(): T {
        compose.waitUntil(10_000) {
            // Idling inside the wait runs main-thread work the awaited event may depend on, which
            // a bare runBlocking would hold up.
            compose.waitForIdle()
            isCompleted
        }
        // The Deferred has already completed, so await returns at once; if the listener timed out,
        // its exception is thrown here.
        return runBlocking { await() }
    }

    /** Starts listening at once, so that what the next step causes is not missed. */
    fun <T> expect(next: suspend () -> T): Deferred<T> =
        CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { next() } }
}
