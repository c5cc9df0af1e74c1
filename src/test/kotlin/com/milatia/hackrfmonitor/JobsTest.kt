package com.milatia.hackrfmonitor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.milatia.hackrfmonitor.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job of the app, run through MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsMainScreenWithoutHackRf() {
        compose.onNodeWithText("HackRF FPV Monitor").assertExists()
        compose.onNodeWithText("no HackRF — plug in via OTG").assertExists()
    }
}
