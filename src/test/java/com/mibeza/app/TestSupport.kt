package com.mibeza.app

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mibeza.backend.MarketBackend
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the backend stand-in on the data (which a test may change while it runs) and points
 * MarketApi and the wallet stand-in at this machine; with live = false MarketApi starts out
 * pointed at a closed port instead, until the test calls pointAtBackend().
 */
class BackendRule(private val live: Boolean = true, private val edit: (JSONObject) -> Unit = {}) : ExternalResource() {
    lateinit var backend: MarketBackend
    val data: JSONObject = MarketBackend.sample().also(edit)

    fun pointAtBackend() = System.setProperty("mibeza.apiBaseUrl", backend.baseUrl)

    override fun before() {
        restartComposeDispatcher()
        backend = MarketBackend(data).start()
        if (live) pointAtBackend() else System.setProperty("mibeza.apiBaseUrl", "http://127.0.0.1:1/api")
        System.setProperty("mibeza.walletKeyFile", File("stubs/wallet/sample-wallet.key").absolutePath)
    }

    override fun after() {
        backend.stop()
        System.clearProperty("mibeza.apiBaseUrl")
        System.clearProperty("mibeza.walletKeyFile")
    }
}

/**
 * Compose's AndroidUiDispatcher.Main is made once per JVM, while Robolectric drops the main
 * looper's messages after each test. A test that ends with a dispatch posted (a late network
 * answer, say) leaves the dispatcher waiting for that message for good, and every later test that
 * needs it waits for idle in vain or misses updates (robolectric/robolectric#7055). Clearing its
 * two "scheduled" flags and dispatching once posts the queued work again.
 */
private fun restartComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}

const val SAMPLE_WALLET = "D4oHdcLYjJgucjmSDazrH4jy46nPWzTRP4Tqk3XvpKoG"
const val EMPTY_WALLET = "DLhLaqEKVZkCJPt2H312oZcDZXGV7juiUjYbvySZLmEF"

fun ComposeTestRule.openTab(label: String) = onNodeWithContentDescription(label, useUnmergedTree = true).performClick()

/** Connects the sample wallet from the Me tab and waits for its short address. */
fun ComposeTestRule.connectSampleWallet() {
    openTab("Me")
    onNodeWithText("Connect Wallet").performClick()
    awaitText("D4oH…pKoG")
}

/** Waits for text that arrives from the network; results come back through the main looper. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) {
    waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}
