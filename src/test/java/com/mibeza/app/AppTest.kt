package com.mibeza.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMarketsTabOverTheBackendData() {
        compose.awaitText("MEX 50")
        compose.onNodeWithText("Ticker tape").assertIsDisplayed()
        compose.onAllNodesWithText("Markets")[0].assertIsDisplayed()
    }

    @Test
    fun eachBottomTabShowsItsTitle() {
        for (tab in listOf("Boards", "Search", "Me", "Markets")) {
            compose.openTab(tab)
            // The top bar's title, beside the bar item's label.
            compose.onNode(hasText(tab) and !hasClickAction()).assertIsDisplayed()
        }
    }

    @Test
    fun xButtonOpensTheProfileLink() {
        compose.onNodeWithText("X").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://x.com/example_profile", intent.dataString)
    }
}
