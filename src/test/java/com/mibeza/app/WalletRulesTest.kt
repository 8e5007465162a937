/*
 * Checks the rules behind the Me tab without driving its UI: Base58 encoding, the wallet session
 * that WalletController keeps in preferences, and WatchlistStore's order, toggling and parsing.
 * controller() builds a new controller over the same preferences on each call, so a second call
 * stands for the state after a restart. BackendRule is needed mainly for the wallet key-file
 * property that connect reads.
 */
package com.mibeza.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules under the Me tab: Base58, the wallet session kept in preferences, the watchlist store. */
@RunWith(RobolectricTestRunner::class)
class WalletRulesTest {
    /**
     * Sets mibeza.walletKeyFile, without which connect reports that no wallet was found.
     */
    @get:Rule
    val backend = BackendRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Robolectric gives each test a new application, so this preferences file starts empty in
     * every test.
     */
    private val prefs = context.getSharedPreferences("wallet-test", Context.MODE_PRIVATE)
    /**
     * The activity is only built, not created; it serves just as the sender's root.
     */
    private fun controller() = WalletController(ActivityResultSender(Robolectric.buildActivity(MainActivity::class.java).get()), prefs)

    @Test
    fun base58KeepsLeadingZeroBytes() {
        // Empty input encodes to an empty string.
        assertEquals("", Base58Codec.encode(ByteArray(0)))
        // Each leading zero byte becomes a '1', and the final byte 1 becomes '2', giving "112".
        assertEquals("112", Base58Codec.encode(byteArrayOf(0, 0, 1)))
        assertEquals("2NEpo7TZRRrLZSi2U", Base58Codec.encode("Hello World!".toByteArray()))
    }

    @Test
    fun connectIsKeptInPreferencesUntilDisconnect() = runBlocking {
        assertFalse(controller().load().connected)
        val states = mutableListOf<WalletState>()
        connectWallet({ states += it }, WalletState(), controller())
        // The callback gets exactly two states: connecting first, then done.
        assertEquals(listOf(true, false), states.map { it.connecting })
        assertEquals(WalletState(SAMPLE_WALLET, "Sample wallet", connected = true), states.last())
        // A new controller, as after a restart, reads the same session.
        assertEquals(states.last(), controller().load())
        // The wallet's auth token is stored alongside the public key.
        assertTrue(prefs.getString("auth_token", null) != null)
        disconnectWallet({ states += it }, states.last(), controller())
        assertEquals(WalletState(), states.last())
        assertTrue(prefs.all.isEmpty())
        // A blank stored key does not count as a connected session.
        prefs.edit().putString("public_key", " ").commit()
        assertFalse(controller().load().connected)
    }

    @Test
    fun noWalletEndsAsAnError() = runBlocking {
        System.clearProperty("mibeza.walletKeyFile")
        // The wallet's message becomes the state's error, and nothing is written to preferences.
        assertEquals(WalletState(error = "No compatible wallet found."), controller().connect())
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun watchlistIsNewestFirstAndTogglesByMint() {
        val a = MarketToken("A", "AAA", "Alpha", null, 1.5, 2.0, 3.0, 4.0, 5.0, pairUrl = "https://pair")
        val b = MarketToken("B", "BBB", "Beta", null, null, null, null, null, null)
        // toggle returns true when it adds a token.
        assertTrue(WatchlistStore.toggle(context, a))
        assertTrue(WatchlistStore.toggle(context, b))
        // Liquidity is not stored.
        assertEquals(listOf(b, a.copy(liquidityUsd = null)), WatchlistStore.all(context))
        // Toggling matches on mint alone, so a token with another symbol but mint "B" removes B
        // and returns false.
        assertFalse(WatchlistStore.toggle(context, b.copy(symbol = "OTHER")))
        assertFalse(WatchlistStore.contains(context, "B"))
        WatchlistStore.remove(context, "A")
        assertTrue(WatchlistStore.all(context).isEmpty())
        // Malformed stored JSON reads as an empty watchlist instead of throwing.
        context.getSharedPreferences("watchlist", Context.MODE_PRIVATE).edit().putString("watchlist_json", "[{]").commit()
        assertTrue(WatchlistStore.all(context).isEmpty())
    }
}
