/*
 * Checks the first start: the what's-new dialog covers the app, and dismissing it stores the
 * current version code as seen.
 */
package com.zalririo.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.util.ReleaseNotesStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * Order 0 starts the backend before the compose rule launches MainActivity, which it does
     * before the test body runs.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsWhatsNewOverTheAppAndRemembersItsDismissal() {
        compose.onNodeWithText("Что нового").assertExists()
        compose.onNodeWithText("Мероприятия: создавайте встречи", substring = true).assertExists()
        compose.onNodeWithText("Понятно").performClick()
        compose.onNodeWithText("Понятно").assertDoesNotExist()
        assertEquals(BuildConfig.VERSION_CODE, ReleaseNotesStore(compose.activity).lastSeenVersionCode)
    }
}
