package com.mibeza.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.mibeza.backend.MarketBackend
import org.json.JSONArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Markets tab over the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class MarketsTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsIndexTapeMoversListingsAndOpensAToken() {
        compose.awaitText("MEX 50")
        compose.onNodeWithText("+1.33%").assertIsDisplayed()
        compose.onNodeWithText("Ticker tape").assertIsDisplayed()
        compose.onNodeWithText("Top movers").assertIsDisplayed()
        compose.onNodeWithText("New listings").assertIsDisplayed()
        // Three sample tokens were listed within 24h, the newest 30 minutes ago.
        compose.onAllNodesWithText("NEW").assertCountEquals(3)
        compose.onNodeWithText("listed 30m ago").assertIsDisplayed()
        compose.onNodeWithText("Updated just now", substring = true).assertIsDisplayed()
        compose.onNodeWithText("TRUMP").performClick()
        compose.onNodeWithText("Official Trump").assertIsDisplayed()
    }

    @Test
    fun pullToRefreshShowsNewData() {
        compose.awaitText("MEX 50")
        backend.data.getJSONArray("tokens").getJSONObject(6).put("symbol", "TRUMP2")
        compose.onAllNodes(hasScrollToNodeAction())[0].performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 400) }
        compose.awaitText("TRUMP2")
    }
}

@RunWith(RobolectricTestRunner::class)
class FewConstituentsTest {
    @get:Rule(order = 0)
    val backend = BackendRule { data -> data.put("tokens", JSONArray(List(3) { data.getJSONArray("tokens").get(it) })) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun underTenConstituentsShowTheNotice() {
        compose.awaitText("Insufficient constituents today")
        compose.onNodeWithText("Only 3 tokens passed the live filters.").assertIsDisplayed()
    }
}

@RunWith(RobolectricTestRunner::class)
class EmptyMarketsTest {
    @get:Rule(order = 0)
    val backend = BackendRule { data -> data.put("tokens", JSONArray()).put("sectors", JSONArray()) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun noTokensShowTheQuietStates() {
        compose.awaitText("Markets are quiet right now")
        compose.openTab("Boards")
        compose.awaitText("No boards right now")
    }
}

/** Each screen's error branch, and Retry once the backend answers. */
@RunWith(RobolectricTestRunner::class)
class MarketErrorsTest {
    @get:Rule(order = 0)
    val backend = BackendRule(live = false) { data -> data.getJSONArray("sectors").remove(4) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun retryAfterError() {
        compose.awaitText("Retry")
        backend.pointAtBackend()
        compose.onNodeWithText("Retry").performClick()
    }

    @Test
    fun marketsAndBoardsRetry() {
        retryAfterError()
        compose.awaitText("MEX 50")
        System.setProperty("mibeza.apiBaseUrl", "http://127.0.0.1:1/api")
        compose.openTab("Boards")
        retryAfterError()
        compose.awaitText("Cats")
    }

    @Test
    fun searchRetry() {
        compose.openTab("Search")
        searchFor(compose, "cat")
        retryAfterError()
        compose.awaitText("Tokens (2)")
    }

    @Test
    fun unknownBoardFromAChipShowsTheErrorUntilItExists() {
        backend.pointAtBackend()
        compose.openTab("Search")
        compose.onNodeWithText("OTC").performClick()
        compose.awaitText("API error 404", substring = true)
        backend.data.getJSONArray("sectors").put(MarketBackend.sample().getJSONArray("sectors").get(4))
        compose.onNodeWithText("Retry").performClick()
        compose.awaitText("No tokens currently match this board.")
    }
}
