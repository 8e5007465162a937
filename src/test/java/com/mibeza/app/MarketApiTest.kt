package com.mibeza.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MarketApi's parsing of what a backend answers, and the formatting the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class MarketApiTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private fun serve(status: Int, body: String) {
        server.createContext("/api/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("mibeza.apiBaseUrl", "http://127.0.0.1:${server.address.port}/api")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("mibeza.apiBaseUrl")
    }

    @Test
    fun tokenRowsTakeDefaultsAndKeepTheFirstOfEachMint() = runBlocking {
        serve(200, """{"data":{"tokens":[{"mintAddress":"A","imageUri":"","pairCreatedAt":null,"price":null},
            {"mintAddress":"A","symbol":"DUP"},{"mintAddress":"B","symbol":"B","price":"n/a","pairCreatedAt":0,"sectors":["ai"]}]}}""")
        val (a, b) = MarketApi.searchTokens("x").also { assertEquals(2, it.size) }
        assertEquals(MarketToken("A", "UNKNOWN", "Unknown Token", null, null, null, null, null, null), a)
        assertNull(b.price)
        assertEquals(0L, b.pairCreatedAt)
        assertEquals(listOf("ai"), b.sectors)
    }

    @Test
    fun blankBodyGivesTheOverviewDefaults() = runBlocking {
        serve(200, "")
        val overview = MarketApi.getOverview()
        assertEquals(MexIndex("mex50", "MEX 50", 0.0, 0.0, 0, ""), overview.index)
        assertTrue(overview.tape.isEmpty() && overview.movers.isEmpty() && overview.listings.isEmpty())
    }

    @Test
    fun errorStatusThrowsWithTheBody() {
        serve(503, "down for maintenance")
        val error = runCatching { runBlocking { MarketApi.getSectors() } }.exceptionOrNull()!!
        assertTrue(error.message!!, error.message!!.startsWith("API error 503") && error.message!!.endsWith("down for maintenance"))
    }

    @Test
    fun holdingsDropEmptyBalances() = runBlocking {
        serve(200, """{"data":{"sol":1.5,"tokens":[{"mintAddress":"M","uiAmount":2},{"mintAddress":"Z","uiAmount":0},{"mintAddress":"N"}]}}""")
        assertEquals(1.5 to listOf(Holding("M", "TOKEN", 2.0)), MarketApi.getWalletHoldings("W"))
    }

    @Test
    fun formattingBoundaries() {
        Locale.setDefault(Locale.US)
        assertEquals(listOf("$1.00", "$0.0100", "$0.009990"), listOf(1.0, 0.01, 0.00999).map { formatPrice(it) })
        assertEquals(listOf("$999.99", "$1.00K", "$1.25M", "$2.00B"), listOf(999.99, 1000.0, 1_250_000.0, 2e9).map { formatCurrency(it) })
        val now = System.currentTimeMillis()
        assertEquals(
            listOf("just now", "59m ago", "1h ago", "23h ago", "1d ago", "just now"),
            listOf(30, 59 * 60, 60 * 60, 24 * 3600 - 1, 24 * 3600, -600).map { formatAge(now - it * 1000L) },
        )
        assertEquals("125m ago", formatUpdatedAt(Instant.ofEpochMilli(now - 125 * 60_000).toString()))
        assertEquals("2026-12-17", formatUpdatedAt("2026-12-17T10:00:00"))
        assertEquals(listOf("0.500000", "1,234.50"), listOf(0.5, 1234.5).map { it.formatTokenBalance() })
        assertEquals("D4oH…pKoG", shortAddress(SAMPLE_WALLET))
    }
}
