/*
 * Tests the profile screen: display name and Telegram handle, photo upload, password change,
 * preset avatar, status, the data export limit and account deletion. Each test registers Alice
 * through the UI, then calls openProfile. That helper waits on MainViewModel's profile state so
 * that typing starts only after the screen's own reload has filled the fields. save scrolls to a
 * button, clicks it, and waits for its message to appear and then disappear. Backend effects are
 * read through alice(), which takes her user record under the backend's lock.
 */
package com.zalririo.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(AndroidJUnit4::class)
class ProfileTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads Alice's record anew on each call, so later assertions see later saves.
     */
    private fun alice() = rule.backend.locked { users.values.single { it.username == "alice" } }

    private fun openProfile() {
        lateinit var vm: MainViewModel
        // Takes the view model from the activity's ViewModelStore, the instance scoped to that
        // activity.
        ui.scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        // The session's own load comes first; each answer differs (the server stamps last_seen_at),
        // so a new profile after entering can only be the screen's reload.
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.profile.value != null }
        val before = vm.profile.value
        ui.click("Ещё")
        ui.click("Профиль")
        ui.waitFor("Показать QR-код")
        // The screen refills its fields from that reload, and would overwrite what was typed before it.
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.profile.value.let { it != null && it != before } }
    }

    private fun save(button: String, message: String) {
        // Scrolls to the clickable node first, because the button may sit below the visible part
        // of the form.
        compose.onNode(hasText(button) and hasClickAction()).performScrollTo()
        ui.click(button)
        ui.waitFor(message)
        // Waiting for the message to vanish keeps a later save, which shows the same text, from
        // being satisfied by this one.
        ui.waitGone(message)
    }

    @Test
    fun namesTelegramAndAPhotoAreSavedAndStayAfterARestart() {
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        openProfile()
        ui.type("Отображаемое имя", "Алиса")
        ui.type("Telegram", "@alice_tg")
        save("Сохранить", "Профиль сохранён")
        assertEquals("Алиса", alice().displayName)
        assertEquals("alice_tg", alice().telegram)

        // Writes a 300 by 200 red PNG to the cache directory, to hand back as the picked image.
        val photo = File(app.cacheDir, "picked.png")
        photo.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The round avatar at the top opens its menu.
        val avatar = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { it.size.width == it.size.height && it.size.width > 90 }
        compose.onAllNodes(hasClickAction())[avatar].performClick()
        ui.click("Выбрать фото")
        ui.scenario!!.onActivity {
            // The picker was started for a result. Answering it with RESULT_OK and the file's URI
            // returns the image as if the user chose it.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        ui.click("Готово")
        // An emptied field, once saved, must leave the backend's telegram value null rather than
        // an empty string.
        ui.type("Telegram", "")
        save("Сохранить", "Профиль сохранён")
        assertNotNull(alice().avatarUrl)
        assertNull(alice().telegram)

        // After a relaunch, the saved display name must show again on the reopened profile.
        ui.relaunch()
        openProfile()
        ui.waitFor("Алиса")
    }

    @Test
    fun passwordChangesAndTheOldOneNoLongerSignsIn() {
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        openProfile()
        ui.type("Текущий пароль", "secret1")
        ui.type("Новый пароль", "secret-2")
        ui.type("Повторите пароль", "secret-2")
        save("Сменить пароль", "Пароль изменён")
        val other = ApiRepository(rule.userContext("check"))
        // A separate context signs in from scratch. The old password must fail. The call with the
        // new one throws, failing the test, unless it succeeds.
        assertTrue(runCatching { runBlocking { other.login("alice", "secret1") } }.isFailure)
        runBlocking { other.login("alice", "secret-2") }
    }

    @Test
    fun presetAvatarStatusAndTheDailyExport() {
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        openProfile()
        // Same lookup as above: the first clickable node that is square and wider than 90 px.
        // indexOfFirst gives -1 if none matches, and the index lookup then fails.
        val avatar = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { it.size.width == it.size.height && it.size.width > 90 }
        compose.onAllNodes(hasClickAction())[avatar].performClick()
        compose.onNode(hasContentDescription("Аватар 3")).performClick()
        save("Сохранить", "Профиль сохранён")
        assertNotNull(alice().avatarUrl)

        compose.onNode(hasText("🏠 Дома") and hasClickAction()).performScrollTo()
        ui.click("🏠 Дома")
        // The status click has no save step, so the backend is polled until it holds the value.
        compose.waitUntil(5_000) { alice().status == "home" }

        compose.onNode(hasText("Скачать мои данные") and hasClickAction()).performScrollTo()
        ui.click("Скачать мои данные")
        // The first export request starts a chooser. A second request right after it must be
        // refused with the once-a-day message.
        compose.waitUntil(10_000) {
            var started: Intent? = null
            ui.scenario!!.onActivity { started = shadowOf(it).nextStartedActivity }
            started?.action == Intent.ACTION_CHOOSER
        }
        ui.click("Скачать мои данные")
        ui.waitFor("не чаще одного раза в сутки")
    }

    // Robolectric never idles a text field in a dialog on a screen that its qualifiers size, so this
    // one runs on its default screen.
    @Test
    @Config(qualifiers = "xhdpi")
    fun theAccountIsDeletedWithItsPasswordAndAWrongOneIsRefused() {
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        openProfile()
        // Scrolls to and opens the delete dialog on each call, because a refused attempt leaves
        // the user on the profile screen.
        fun delete(password: String) {
            compose.onNode(hasText("Удалить аккаунт") and hasClickAction()).performScrollTo()
            ui.click("Удалить аккаунт")
            ui.type("Пароль", password)
            ui.click("Удалить")
        }
        delete("wrong-1")
        ui.waitFor("Неверный текущий пароль")
        // The wrong password must leave the only user in place.
        assertEquals(1, rule.backend.locked { users.size })
        ui.waitGone("Неверный текущий пароль")
        delete("secret1")
        // After deletion the app must show the sign-in button again, and the backend must hold no
        // users.
        ui.waitFor("Войти")
        assertEquals(0, rule.backend.locked { users.size })
    }
}
