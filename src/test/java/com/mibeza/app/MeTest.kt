/*
 * Drives the Me tab of MainActivity under Robolectric, against the local market server and
 * key-file wallet that BackendRule configures. The backend rule (order 0) sets the API and
 * wallet-key system properties before the compose rule (order 1) launches the activity, so the
 * first requests already reach the local server. Each test connects, recreates the activity or
 * seeds preferences and the watchlist, then checks the shown text. For links it checks the URL of
 * the next activity the app started. The 3000dp-tall screen qualifier lets rows far down the tab
 * be found without scrolling.
 */
package com.mibeza.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Me tab through MainActivity, with the wallet and backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class MeTest {
    /**
     * Lower order is the outer rule, so this before() runs first and its after() runs last;
     * swapping the orders would launch the activity before the properties exist.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * Launches MainActivity before each test; compose.activity is that instance until a recreate.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Robolectric records started intents instead of launching them; each call takes the oldest
     * remaining one, so calls must follow the clicks in the same order.
     */
    private fun nextUrl() = shadowOf(compose.activity).nextStartedActivity.dataString

    @Test
    fun connectShowsTheAccountAndHoldingsAndSurvivesARestart() {
        // A held token may also be on the watchlist.
        WatchlistStore.toggle(compose.activity, MarketToken("PzWjeuzaTuyZ9bAaZ2xVrCf1rtACAXgo8c4MkaacXsr7", "BONK", "Bonk", null, 1.0, null, null, null, null))
        // Returns once the short address (first four and last four characters of SAMPLE_WALLET) is
        // shown.
        compose.connectSampleWallet()
        compose.onNodeWithText("Sample wallet").assertIsDisplayed()
        // Holdings arrive from the network after the address, so the immediate assertions below
        // depend on this wait.
        compose.awaitText("POPCAT")
        // The SOL balance is shown with four decimals, and token amounts with grouping and two
        // decimals.
        compose.onNodeWithText("2.5000 SOL").assertIsDisplayed()
        compose.onNodeWithText("1,250.50").assertIsDisplayed()
        compose.onNodeWithText("1,000,000.00").assertIsDisplayed()
        // Counts the token saved before connecting, so a held token can also be listed in the
        // watchlist.
        compose.onNodeWithText("Watchlist (1)").assertIsDisplayed()
        // The zero WIF balance is dropped.
        compose.onAllNodesWithContentDescription("Open in DexScreener").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        compose.onAllNodesWithContentDescription("Open in DexScreener")[0].performClick()
        // The row link is DEXSCREENER_URL followed by "/" and that holding's mint.
        assertEquals("$DEXSCREENER_URL/MASi45ub7Qe4ZE36UT5G6cU4ud8Fhhe4deS4F3cw9KTA", nextUrl())
        // Recreating the activity drops its in-memory state, so the session can only come back
        // from the "wallet" preferences.
        compose.activityRule.scenario.recreate()
        compose.openTab("Me")
        // The short address reappears without pressing Connect, which shows the stored session was
        // read back.
        compose.awaitText("D4oH…pKoG")
    }

    @Test
    fun noWalletAppShowsTheMessage() {
        // With no key file the wallet answers "no wallet found"; the rule's after() clears the
        // property again anyway.
        System.clearProperty("mibeza.walletKeyFile")
        compose.openTab("Me")
        compose.onNodeWithText("Connect Wallet").performClick()
        compose.awaitText("No compatible wallet found.")
        compose.onNodeWithText("Browse-only mode").assertIsDisplayed()
    }

    @Test
    fun copyAddressAndDisconnect() {
        compose.connectSampleWallet()
        // Copies the full address, not the shortened one that is displayed.
        compose.onNodeWithContentDescription("Copy address").performClick()
        compose.onNodeWithText("Address copied").assertIsDisplayed()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(SAMPLE_WALLET, clipboard.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText("Disconnect").performClick()
        compose.awaitText("Browse-only mode")
        compose.onNodeWithText("Holdings").assertDoesNotExist()
        // Disconnect must leave no key at all in the "wallet" preferences, not just a blank one.
        assertTrue(compose.activity.getSharedPreferences("wallet", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun emptyAndFailedHoldings() {
        // commit() writes synchronously, so the recreated activity reads this address; the server
        // data has no wallet under it, so balance requests fail.
        compose.activity.getSharedPreferences("wallet", Context.MODE_PRIVATE).edit().putString("public_key", "Unknown1111").commit()
        compose.activityRule.scenario.recreate()
        compose.openTab("Me")
        compose.awaitText("Could not load holdings")
        // The server reads this same JSONObject on each request, so adding the wallet now changes
        // the answer that Retry gets.
        backend.data.getJSONObject("wallets").put("Unknown1111", JSONObject().put("sol", 0).put("tokens", JSONArray()))
        compose.onNodeWithText("Retry").performClick()
        // Zero SOL and an empty token array give the empty message, not the error.
        compose.awaitText("No SPL holdings found")
    }

    @Test
    fun watchlistRowsOpenAndRemove() {
        // Made-up mints ("POPCATMint", "BONKMint") are enough, because toggling only writes local
        // storage.
        val tokens = listOf("POPCAT", "BONK").map { MarketToken(it + "Mint", it, "$it name", null, 1.0, null, null, null, null) }
        tokens.forEach { WatchlistStore.toggle(compose.activity, it) }
        compose.openTab("Me")
        compose.onNodeWithText("Watchlist (2)").assertIsDisplayed()
        compose.onNodeWithText("BONK").performClick()
        compose.onNodeWithText("BONK name").assertIsDisplayed()
        compose.onNodeWithContentDescription("Back").performClick()
        // The watchlist lists newest first, and BONK was added last, so the first Remove deletes
        // BONK; the next line checks exactly that.
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        compose.onNodeWithText("Watchlist (1)").assertIsDisplayed()
        compose.onNodeWithText("BONK").assertDoesNotExist()
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        compose.onNodeWithText("No saved tokens").assertIsDisplayed()
    }

    @Test
    fun aboutRowsOpenTheirLinks() {
        // Each click below starts one intent, which the nextUrl call that follows takes.
        compose.openTab("Me")
        compose.onNodeWithText("Methodology & disclosures").performClick()
        assertEquals(ABOUT_URL, nextUrl())
        compose.onNodeWithText("Follow @sample_account").performClick()
        assertEquals(X_PROFILE_URL, nextUrl())
        compose.onNodeWithText("Open DexScreener").performClick()
        assertEquals(DEXSCREENER_URL, nextUrl())
    }
}
