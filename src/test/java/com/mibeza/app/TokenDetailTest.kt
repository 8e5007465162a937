/*
 * Opens a token's detail from the Markets tab and checks its fields, the pair-chart link, the
 * watchlist star and the swap flow against the local market server and key-file wallet. Rule order
 * matches MeTest: the backend properties exist before MainActivity starts. openToken waits for
 * market data before it clicks. The swap tests first connect through the Me tab and then return to
 * Markets, because the detail shows the amount field only while a wallet is connected.
 */
package com.mibeza.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The token detail opened from the Markets tab, with the backend and wallet stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class TokenDetailTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * "MEX 50" appears only once the market data has loaded. A symbol can appear in more than one
     * list on the Markets tab, so the first match is clicked.
     */
    private fun openToken(symbol: String) {
        compose.awaitText("MEX 50")
        compose.onAllNodesWithText(symbol)[0].performClick()
    }

    /**
     * Connecting goes through the Me tab, then Markets is reopened so that openToken can find its
     * rows.
     */
    private fun connect() {
        compose.connectSampleWallet()
        compose.openTab("Markets")
    }

    @Test
    fun showsTheTokenOpensItsPairAndClosesOnBack() {
        openToken("POPCAT")
        // Price with four decimals, large sums as millions with two decimals, and the mint
        // shortened to its first and last four characters.
        for (text in listOf("Popcat", "$0.8123", "$796.00M", "$41.00M", "MASi…9KTA")) compose.onNodeWithText(text).assertIsDisplayed()
        compose.onNodeWithText("View pair chart").performClick()
        // The detail opens the pair URL with a plain ACTION_VIEW intent.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://dexscreener.com/solana/popcat-sol", intent.dataString)
        compose.onNodeWithContentDescription("Back").performClick()
        openToken("TRUMP")
        // With the sample data, TRUMP's detail shows no pair-chart button.
        compose.onNodeWithText("View pair chart").assertDoesNotExist()
        // The system back dispatcher closes the detail just as the Back icon does.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("MEX 50")
    }

    @Test
    fun starAddsAndRemovesTheToken() {
        openToken("TRUMP")
        compose.onNodeWithContentDescription("Add to watchlist").performClick()
        // The star stores the token under its mint address.
        assertTrue(WatchlistStore.contains(compose.activity, "YWXXL6A7pNpHXvmBa2EaQAmb2qaLix6mwHaQBPrFbbrZ"))
        compose.onNodeWithContentDescription("Back").performClick()
        compose.openTab("Me")
        compose.onNodeWithText("Watchlist (1)").assertIsDisplayed()
        // A watchlist row opens the same detail, so the star there now offers removal.
        compose.onNodeWithText("TRUMP").performClick()
        compose.onNodeWithContentDescription("Remove from watchlist").performClick()
        assertFalse(WatchlistStore.contains(compose.activity, "YWXXL6A7pNpHXvmBa2EaQAmb2qaLix6mwHaQBPrFbbrZ"))
        compose.onNodeWithContentDescription("Add to watchlist").assertIsDisplayed()
    }

    @Test
    fun swapWithAConnectedWalletShowsTheSignature() {
        connect()
        openToken("POPCAT")
        compose.onNodeWithText("Amount (SOL)").performTextInput("0.5")
        // Swap stays disabled until a quote has been received.
        compose.onNodeWithText("Swap").assertIsNotEnabled()
        compose.onNodeWithText("Get quote").performClick()
        // The received amount and impact below are computed by the server from the sample data and
        // the amount entered.
        compose.awaitText("You receive ≈ 110.7957 POPCAT")
        compose.onNodeWithText("Price impact 0.00%").assertIsDisplayed()
        compose.onNodeWithText("Swap").performClick()
        compose.awaitText("Swap sent")
        // The signature is not known in advance, so it is read from the node's semantic text,
        // after the fixed prefix.
        val signature = compose.onNodeWithText("Signature: ", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text.removePrefix("Signature: ")
        // Only the length is checked, within 86 to 88 characters; the message shows the value if
        // the check fails.
        assertTrue(signature, signature.length in 86..88)
    }

    @Test
    fun swapSendsNothingWithoutAWalletOrAnAmountAndShowsBackendErrors() {
        openToken("POPCAT")
        // Without a wallet, the detail shows this hint instead of the amount field.
        compose.onNodeWithText("Connect a wallet in the Me tab to swap.").assertIsDisplayed()
        compose.onNodeWithText("Amount (SOL)").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        connect()
        openToken("FROG")
        // With an empty amount, no quote must be shown.
        compose.onNodeWithText("Get quote").performClick()
        compose.onNodeWithText("Amount (SOL)").performTextInput("0")
        compose.onNodeWithText("Get quote").performClick()
        // A check that nothing appears cannot use awaitText. The sleep gives any request time to
        // answer, and waitForIdle lets its result reach the UI before the check.
        Thread.sleep(300)
        compose.waitForIdle()
        compose.onNodeWithText("You receive", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Amount (SOL)").performTextInput("1")
        compose.onNodeWithText("Get quote").performClick()
        // The server refuses a token without a price; substring matching allows for the text
        // around that message.
        compose.awaitText("FROG has no price", substring = true)
    }
}
