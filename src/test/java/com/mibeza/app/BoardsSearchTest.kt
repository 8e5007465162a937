package com.mibeza.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CountDownLatch
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

fun searchFor(compose: ComposeTestRule, query: String) {
    compose.onNodeWithText("Search tokens").performTextClearance()
    compose.onNodeWithText("Search tokens").performTextInput(query)
    compose.onNode(hasText("Search") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
}

/** The Boards tab, a board's detail, and the Search tab over the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class BoardsSearchTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun boardCardOpensItsRankedTokensAndTheirDetail() {
        compose.openTab("Boards")
        compose.awaitText("Cats")
        compose.onNodeWithText("POPCAT · MEW · MANEKI").assertIsDisplayed()
        compose.onNodeWithText("Cats").performClick()
        compose.awaitText("Cat-themed tokens.")
        compose.onNodeWithText("4 tokens · ranked by 24h volume · heuristic labels").assertIsDisplayed()
        compose.onNodeWithText("MEW").performClick()
        compose.onNodeWithText("cat in a dogs world").assertIsDisplayed()
        // System back closes the token and leaves the board under it.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("Cat-themed tokens.")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.awaitText("POPCAT · MEW · MANEKI")
    }

    @Test
    fun emptyBoardShowsItsPlaceholder() {
        compose.openTab("Boards")
        compose.awaitText("OTC")
        compose.onNodeWithText("OTC").performClick()
        compose.awaitText("No tokens currently match this board.")
        compose.onNodeWithText("Over-the-counter desk tokens.").assertIsDisplayed()
    }

    @Test
    fun searchByButtonAndKeyboardListsMatches() {
        compose.openTab("Search")
        searchFor(compose, "cat")
        compose.awaitText("Tokens (2)")
        compose.onNodeWithText("POPCAT").performClick()
        compose.onNodeWithText("Popcat").assertIsDisplayed()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Search tokens").performTextClearance()
        compose.onNodeWithText("Search tokens").performTextInput("zzz")
        compose.onNodeWithText("Search tokens").performImeAction()
        compose.awaitText("No results found")
    }

    @Test
    fun anEarlierSearchAnsweringLastLeavesTheNewerResults() {
        val release = CountDownLatch(1)
        backend.backend.beforeReply = { if (it.query.startsWith("q=cat&")) release.await() }
        compose.openTab("Search")
        searchFor(compose, "cat")
        searchFor(compose, "bonk")
        compose.awaitText("Tokens (1)")
        release.countDown()
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        compose.onNodeWithText("Tokens (1)").assertIsDisplayed()
        compose.onNodeWithText("BONK").assertIsDisplayed()
    }

    @Test
    fun blankQueryDoesNothing() {
        compose.openTab("Search")
        searchFor(compose, "  ")
        compose.waitForIdle()
        compose.onNodeWithText("Browse boards").assertIsDisplayed()
        compose.onNodeWithText("Find any indexed token").assertIsDisplayed()
    }
}
