package com.zalririo.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Rule

/** What each job test starts from: an empty stub backend, a compose rule and the user's steps. */
abstract class AppTest {
    @get:Rule(order = 0)
    val rule = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 2)
    val ui = UiSteps(compose)
}
