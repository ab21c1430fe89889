/*
 * Wraps a Compose test rule in steps named by visible text: launch, tap, type, register and log
 * in, plus helpers for GPS location and view traversal. Every step waits for its node before
 * acting, because screens change on coroutines after each tap. The waits differ: click waits for
 * an enabled exact match, type for an editable field with that label, and waitFor for any
 * substring match. The current ActivityScenario is held here and launch must run first, since the
 * other steps act on the activity it opens.
 */
package com.zalririo.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import android.location.Location
import android.location.LocationManager
import org.robolectric.Shadows.shadowOf

/** Steps a user takes through MainActivity, shared by the job tests; closes the activity after each. */
@OptIn(ExperimentalTestApi::class)
class UiSteps(private val compose: ComposeTestRule) : ExternalResource() {
    /**
     * Set only by launch and relaunch, so after() always closes the activity that the test last
     * started.
     */
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    override fun after() {
        // Null when the test never launched, and then nothing is closed.
        scenario?.close()
    }

    /** Starts the app as the launcher does, or with [intent], and closes the what's-new dialog. */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch<MainActivity>(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        this.scenario = scenario
        // waitFor allows the dialog up to 10 seconds, twice what click waits on its own.
        waitFor("Понятно")
        click("Понятно")
        return scenario
    }

    /** Closes the app and starts it again, as after a restart. */
    fun relaunch() {
        scenario?.close()
        // Unlike launch, this neither waits for nor dismisses the what's-new dialog, so the caller
        // waits for whatever it needs next.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitFor(text: String, timeoutMillis: Long = 10_000) {
        try {
            // Matches by substring, so "Спасибо" also finds a longer message; on timeout the error
            // lists every text on screen, showing where the flow went instead.
            compose.waitUntilAtLeastOneExists(hasText(text, substring = true), timeoutMillis)
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" did not appear; the screen shows: ${screenTexts()}", e)
        }
    }

    /** Waits for a message to go, so that it covers nothing that the next step taps. */
    fun waitGone(text: String) {
        compose.waitUntilDoesNotExist(hasText(text, substring = true), 10_000)
    }

    /**
     * Walks each root's semantics tree depth first; the contents of editable fields appear in
     * brackets, as "[alice]", to tell them from labels.
     */
    fun screenTexts(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }) +
            node.children.flatMap { texts(it) }

    fun click(text: String) {
        // Buttons stay disabled while the previous action runs.
        compose.waitUntilAtLeastOneExists(hasText(text) and isEnabled(), 5_000)
        // The wait matches the exact text, while onNodeWithText then needs exactly one node with
        // it, enabled or not, so two identical labels on a screen make the tap fail.
        compose.onNodeWithText(text).performClick()
        // Lets the recomposition and main-thread work the tap started finish before the next step.
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        // The label together with the SetText action picks the input field rather than a heading
        // with the same words; replacement drops any text already in it.
        compose.waitUntilAtLeastOneExists(hasText(label) and hasSetTextAction(), 5_000)
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    }

    fun register(username: String, password: String, displayName: String) {
        // Tapped only if the start button is showing, so registration works from the start screen
        // and from the sign-in form alike.
        if (compose.onAllNodes(hasText("Начать")).fetchSemanticsNodes().isNotEmpty()) click("Начать")
        click("Регистрация")
        type("Имя пользователя", username)
        type("Отображаемое имя", displayName)
        type("Пароль", password)
        click("Создать аккаунт")
        // Registration counts as done once the "Ещё" tab appears.
        waitFor("Ещё")
    }

    fun login(username: String, password: String) {
        if (compose.onAllNodes(hasText("Начать")).fetchSemanticsNodes().isNotEmpty()) click("Начать")
        type("Имя пользователя", username)
        type("Пароль", password)
        // Unlike register, this returns right after the tap, so a test can wait for the home
        // screen or for an error message.
        click("Войти")
    }
}

/** Grants the location permission and puts the device at [lat], [lon], as its GPS reports it now. */
fun setDeviceLocation(lat: Double, lon: Double) {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    // Both permissions are granted, so checks for either fine or coarse location pass.
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(LocationManager::class.java)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // simulateLocation makes this fix the provider's last known location and hands it to
    // registered listeners.
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 10f
        // Stamped with the current time, so the fix carries no age.
        time = System.currentTimeMillis()
    })
}

/** [root] and every view below it, as a test looks for a view that the device would hand on. */
fun viewsUnder(root: View): Sequence<View> = generateSequence(listOf(root)) { views ->
    views.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map { group.getChildAt(it) } }.ifEmpty { null }
}.flatten()
