package com.zalririo.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ApiErrorMapper
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatHubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackendTest {
    @get:Rule
    val rule = BackendRule()

    @Test
    fun repositoryRegistersLogsInAndListsFriends() = runBlocking {
        val alice = ApiRepository(rule.userContext("alice"))
        val bob = ApiRepository(rule.userContext("bob"))
        alice.register("alice", "secret1", "Alice")
        bob.register("bob", "secret2", "Bob")
        alice.logout()
        assertFalse(alice.isLoggedIn())
        alice.login("alice", "secret1")
        assertTrue(alice.isLoggedIn())

        alice.requestFriend("bob")
        val incoming = bob.listFriends().single()
        assertTrue(incoming.is_incoming)
        bob.acceptFriend(incoming.id)
        val friend = alice.listFriends().single()
        assertEquals("accepted", friend.status)
        assertEquals("Bob", friend.user.display_name)
    }

    @Test
    fun wrongPasswordAndTakenUsernameComeBackAsTheMappedErrors() = runBlocking {
        val alice = ApiRepository(rule.userContext("alice"))
        alice.register("alice", "secret1", "Alice")
        val wrong = runCatching { alice.login("alice", "nope") }.exceptionOrNull()!!
        assertEquals("Неверный логин или пароль", ApiErrorMapper.message(wrong))
        val taken = runCatching { ApiRepository(rule.userContext("other")).register("Alice", "secret3", "A") }
        assertEquals("Это имя пользователя уже занято", ApiErrorMapper.message(taken.exceptionOrNull()!!))
    }

    @Test
    fun hubDeliversAMessageFromOneUserToTheOther() = runBlocking {
        val alice = ApiRepository(rule.userContext("alice"))
        val bob = ApiRepository(rule.userContext("bob"))
        alice.register("alice", "secret1", "Alice")
        bob.register("bob", "secret2", "Bob")
        bob.acceptFriend(alice.requestFriend("bob").id)
        val chat = alice.createOrGetDirectChat(bob.getProfile().id)

        val aliceHub = ChatHubClient(alice.chatHubUrl()) { alice.token }
        val bobHub = ChatHubClient(bob.chatHubUrl()) { bob.token }
        aliceHub.ensureConnected()
        bobHub.ensureConnected()
        bobHub.joinChat(chat.id)
        val received = async(Dispatchers.IO) { withTimeout(10_000) { bobHub.incoming.first() } }
        Thread.sleep(200)
        val sent = aliceHub.sendMessage(chat.id, "Привет, Боб", clientNonce = "n1")

        val got = received.await()
        assertEquals(sent.id, got.id)
        assertEquals("Привет, Боб", got.text)
        assertEquals("Alice", got.sender.display_name)
        assertEquals(listOf("Привет, Боб"), bob.getChatMessages(chat.id).map { it.text })
        aliceHub.disconnect()
        bobHub.disconnect()
    }
}
