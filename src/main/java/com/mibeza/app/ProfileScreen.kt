/*
 * Draws the profile screen as one lazy list: a wallet card, holdings for a connected wallet, the
 * watchlist saved on the device, and link rows to outside pages. The wallet state is owned by the
 * caller and reaches this screen as a parameter. Changes to it leave only through onWalletChanged,
 * which connectWallet and disconnectWallet call from coroutines started on the composition's
 * scope. An effect keyed on the connection flag and public key loads holdings and the SOL balance
 * into remembered state, and a retry path repeats that load while checking the latest wallet
 * through rememberUpdatedState. The watchlist is read again from WatchlistStore at the start of
 * each effect run and after each removal.
 */
package com.mibeza.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Outside pages opened by the About rows below through ACTION_VIEW intents.
 */
const val ABOUT_URL = "https://project-site.example/about"
const val DEXSCREENER_URL = "https://dexscreener.com/solana"
const val X_PROFILE_URL = "https://x.com/sample_account"

/**
 * Holdings, balance, loading, error, watchlist and copy feedback live in remembered local state,
 * so they are fetched here rather than passed in. The wallet itself changes only when the caller
 * feeds a new value back after onWalletChanged.
 */
@Composable
fun MeScreen(wallet: WalletState, walletController: WalletController, onWalletChanged: (WalletState) -> Unit, onOpenToken: (TokenDetail) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var holdings by remember { mutableStateOf<List<Holding>>(emptyList()) }
    // Null means there is no balance to show, and the balance line stays hidden until a load
    // succeeds.
    var solBalance by remember { mutableStateOf<Double?>(null) }
    var holdingsLoading by remember { mutableStateOf(false) }
    var holdingsError by remember { mutableStateOf<String?>(null) }
    var watchlist by remember { mutableStateOf<List<MarketToken>>(emptyList()) }
    // Set by the copy button and cleared nowhere in this file, so the confirmation stays visible
    // for as long as this state is remembered.
    var copyMessage by remember { mutableStateOf<String?>(null) }
    // Always holds the most recent wallet argument, so a coroutine started earlier can compare
    // against it after it resumes from a suspension.
    val currentWallet by rememberUpdatedState(wallet)

    // Replaces the list with a fresh read of the store instead of editing it in place, so the rows
    // match what the store holds after a removal.
    fun reloadWatchlist() {
        watchlist = WatchlistStore.all(context)
    }

    // Restarts only when connected or publicKey changes; changes to connecting, error or
    // accountLabel do not reload. On a key change, the running effect is cancelled before the new
    // one starts. The watchlist is reloaded on every run, even when disconnected.
    LaunchedEffect(wallet.connected, wallet.publicKey) {
        reloadWatchlist()
        // When disconnected, the previous account's rows and balance are dropped so they are not
        // carried over to the next connection.
        if (!wallet.connected) {
            holdings = emptyList()
            solBalance = null
            return@LaunchedEffect
        }
        // Clearing the error together with setting loading makes the holdings section show the
        // loading row rather than a stale error.
        holdingsLoading = true
        holdingsError = null
        // Failures become an inline error instead of crashing the effect. The generic text is used
        // when the exception carries no message. A cancelled effect writes nothing: the next one owns
        // the state.
        runCatching { MarketApi.getWalletHoldings(wallet.publicKey) }
            .onSuccess { (sol, list) -> solBalance = sol; holdings = list }
            .onFailure { if (it is CancellationException) throw it; holdingsError = it.message ?: "Failed to load holdings" }
        holdingsLoading = false
    }

    // Items appear in this order: the wallet card, holdings (only when connected), the watchlist
    // header and rows, the About section, and the closing note.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = rnCard),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Only one of two layouts is drawn: a connect prompt when disconnected, or
                    // address details and Disconnect when connected.
                    if (!wallet.connected) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier.size(44.dp).clip(CircleShape).background(rnInputBg),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Default.AccountBalanceWallet, contentDescription = null, tint = accentBlue)
                            }
                            Spacer(Modifier.width(12.dp))
                            Text("Browse-only mode", color = rnText, fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Connect a Solana wallet to trade, or keep browsing markets without one.",
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Disabled while wallet.connecting is true, so a second tap cannot start
                        // another connect before the first one reports back through
                        // onWalletChanged.
                        Button(
                            onClick = { scope.launch { connectWallet(onWalletChanged, wallet, walletController) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !wallet.connecting,
                        ) { Text(if (wallet.connecting) "Connecting" else "Connect Wallet") }
                        // Shows the message from a failed connect; connectWallet clears it at the
                        // start of the next attempt.
                        wallet.error?.let { error ->
                            Spacer(Modifier.height(8.dp))
                            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    } else {
                        Text("Wallet", color = textMuted, style = MaterialTheme.typography.labelMedium)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                shortAddress(wallet.publicKey),
                                color = rnText,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.weight(1f),
                            )
                            // Copies the full publicKey under the clip label "wallet", not the
                            // shortened text shown beside the button.
                            IconButton(onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("wallet", wallet.publicKey))
                                copyMessage = "Address copied"
                            }) { Icon(Icons.Default.ContentCopy, contentDescription = "Copy address", tint = textMuted) }
                        }
                        // Shown only when the label is non-null and not blank.
                        wallet.accountLabel?.takeIf { it.isNotBlank() }?.let { Text(it, color = textMuted) }
                        copyMessage?.let { Text(it, color = accentBlue, style = MaterialTheme.typography.labelSmall) }
                        solBalance?.let {
                            Spacer(Modifier.height(8.dp))
                            // String.format without a locale uses the device default, so the
                            // decimal separator follows the locale. For example, 1.5 becomes
                            // "1.5000 SOL" in an English locale.
                            Text(String.format("%.4f SOL", it), color = accentBlue, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        }
                        Spacer(Modifier.height(12.dp))
                        // Unlike Connect, this button has no enabled check, so it can be tapped
                        // while a state change is in progress.
                        OutlinedButton(onClick = {
                            scope.launch { disconnectWallet(onWalletChanged, wallet, walletController) }
                        }, modifier = Modifier.fillMaxWidth()) { Text("Disconnect") }
                    }
                }
            }
        }

        // The when takes its first true case, so loading hides an error and an error hides the
        // list. Holding rows are keyed by mint address, and LazyColumn requires unique keys, so
        // each mint must appear only once.
        if (wallet.connected) {
            item { SectionTitle("Holdings") }
            when {
                holdingsLoading -> item { LoadingState() }
                // Retry repeats the initial load outside the effect, using the composition's
                // scope, so it is not cancelled when the wallet keys change; an answer for an
                // account that is no longer the current one is dropped instead.
                holdingsError != null -> item { InlineErrorState("Could not load holdings") { scope.launch {
                    // Setting loading before the call switches the section from the error row to
                    // the loading row at once.
                    holdingsLoading = true; holdingsError = null
                    val result = runCatching { MarketApi.getWalletHoldings(wallet.publicKey) }
                    if (!currentWallet.connected || currentWallet.publicKey != wallet.publicKey) return@launch
                    result.onSuccess { (sol, list) -> solBalance = sol; holdings = list }
                        .onFailure { holdingsError = it.message ?: "Failed to load holdings" }
                    holdingsLoading = false
                } } }
                holdings.isEmpty() -> item {
                    EmptyState(
                        title = "No SPL holdings found",
                        body = "Wallet balances will appear here after the connected account owns tokens.",
                    )
                }
                else -> items(holdings, key = { it.mintAddress }) { holding -> HoldingCardContent(holding) }
            }
        }

        // Watchlist: tokens saved on this device.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(18.dp), tint = mexGold)
                Spacer(Modifier.width(6.dp))
                // The count reflects the list as of the last reload, not live store contents.
                SectionTitle("Watchlist (${watchlist.size})")
            }
        }
        // An empty store shows the explanatory card in place of any rows.
        if (watchlist.isEmpty()) {
            item {
                EmptyState(
                    title = "No saved tokens",
                    body = "Stars in Trade or Discover add tokens here. This list is local to this phone.",
                )
            }
        } else {
            // The "watch-" prefix keeps these keys apart from the holdings rows' mint-address keys.
            items(watchlist, key = { "watch-${it.mintAddress}" }) { token ->
                WatchRow(token, onOpenToken = { onOpenToken(token.toTokenDetail()) }, onRemove = {
                    WatchlistStore.remove(context, token.mintAddress)
                    reloadWatchlist()
                })
            }
        }

        // Each About row hands its URL to whichever app handles VIEW intents, usually a browser.
        item { SectionTitle("About MibeZa") }
        item {
            AboutRow("Methodology & disclosures") {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ABOUT_URL)))
            }
        }
        item {
            AboutRow("Follow @sample_account") {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(X_PROFILE_URL)))
            }
        }
        item {
            AboutRow("Open DexScreener") {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DEXSCREENER_URL)))
            }
        }

        // A fixed closing note at the end of the list, shown whether or not a wallet is connected.
        item {
            Text(
                "MibeZa is read-first and wallet-optional. Verify sources before trading and trade only risk capital.",
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The whole card opens the token through onOpenToken, while the delete icon's own click calls
 * onRemove instead.
 */
@Composable
fun WatchRow(token: MarketToken, onOpenToken: () -> Unit, onRemove: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = rnCard),
        onClick = onOpenToken,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(token.imageUri, token.symbol)
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the remaining width, so the delete icon stays at the end.
            // Long names are cut to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(token.symbol, color = rnText, fontWeight = FontWeight.SemiBold)
                Text(token.name, color = textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Delete, contentDescription = "Remove", tint = textMuted)
            }
        }
    }
}

/**
 * A tappable card with a label filling the width and a trailing open-in-new icon. The click action
 * is supplied entirely by the caller.
 */
@Composable
fun AboutRow(label: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = rnCard),
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = rnText, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, tint = textMuted, modifier = Modifier.size(18.dp))
        }
    }
}

/** Reports connecting first, then the controller's answer; a connect that throws ends as its message. */
suspend fun connectWallet(onWalletChanged: (WalletState) -> Unit, wallet: WalletState, walletController: WalletController) {
    // The interim state keeps the old fields but sets connecting, which disables the Connect
    // button and changes its text until the second report.
    onWalletChanged(wallet.copy(connecting = true, error = null))
    // On failure a fresh WalletState replaces the old one: its error holds the message and the
    // remaining fields take WalletState's defaults.
    onWalletChanged(runCatching { walletController.connect() }.getOrElse { WalletState(error = it.message ?: "Could not connect wallet") })
}

/**
 * Like connectWallet, it reports connecting first. Unlike it, disconnect is not wrapped in
 * runCatching, and whatever the controller returns becomes the new state.
 */
suspend fun disconnectWallet(onWalletChanged: (WalletState) -> Unit, wallet: WalletState, walletController: WalletController) {
    onWalletChanged(wallet.copy(connecting = true, error = null))
    onWalletChanged(walletController.disconnect())
}

/** The first and last four characters, e.g. "7xKX…gAsU"; short values stay whole. */
fun shortAddress(address: String): String =
    if (address.length <= 10) address else "${address.take(4)}…${address.takeLast(4)}"

/** Whole units with grouping and two decimals; amounts under one keep six decimals. */
fun Double.formatTokenBalance(): String = if (this >= 1) "%,.2f".format(this) else "%.6f".format(this)
