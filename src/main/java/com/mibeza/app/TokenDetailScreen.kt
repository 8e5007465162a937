package com.mibeza.app

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** One token: its figures, the watchlist star, its pair link and a swap from SOL through the wallet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TokenDetailScreen(wallet: WalletState, walletController: WalletController, detail: TokenDetail, onBack: () -> Unit) {
    val context = LocalContext.current
    var starred by remember(detail.mintAddress) { mutableStateOf(WatchlistStore.contains(context, detail.mintAddress)) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail.symbol, color = rnText, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = rnText) } },
                actions = {
                    // toggle() returns the new state, so the star follows the store.
                    IconButton(onClick = { starred = WatchlistStore.toggle(context, detail.toMarketToken()) }) {
                        Icon(
                            if (starred) Icons.Default.Star else Icons.Default.StarBorder,
                            contentDescription = if (starred) "Remove from watchlist" else "Add to watchlist",
                            tint = mexGold,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = rnBackground),
            )
        },
    ) { padding ->
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(detail.imageUri, detail.symbol)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(detail.symbol, color = rnText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(detail.name, color = textMuted, fontSize = 13.sp)
                    }
                }
            }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth().border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = rnCard),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        FigureRow("Price", detail.price?.let { formatPrice(it) } ?: "—")
                        FigureRow("Market cap", formatCurrency(detail.marketCap))
                        FigureRow("24h volume", formatCurrency(detail.volume24h))
                        FigureRow("Mint", shortAddress(detail.mintAddress))
                    }
                }
            }
            detail.pairUrl?.let { url ->
                item {
                    AboutRow("View pair chart") { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
            item { SwapPanel(wallet, walletController, detail) }
        }
    }
}

@Composable
private fun FigureRow(label: String, value: String) {
    Row {
        Text(label, color = textMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = rnText, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
private fun SwapPanel(wallet: WalletState, walletController: WalletController, detail: TokenDetail) {
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    var quote by remember { mutableStateOf<SwapQuote?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var signature by remember { mutableStateOf<String?>(null) }

    // A blank, unreadable or non-positive amount sends nothing.
    fun run(action: suspend (Double) -> Unit) {
        val sol = amount.toDoubleOrNull()?.takeIf { it > 0 } ?: return
        scope.launch {
            busy = true
            error = null
            runCatching { action(sol) }.onFailure { error = it.message ?: "Swap failed" }
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Buy ${detail.symbol} with SOL")
        if (!wallet.connected) {
            Text("Connect a wallet in the Me tab to swap.", color = textMuted, style = MaterialTheme.typography.bodySmall)
            return@Column
        }
        OutlinedTextField(
            value = amount,
            // A new amount needs a new quote.
            onValueChange = { amount = it; quote = null },
            label = { Text("Amount (SOL)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = !busy, onClick = { run { quote = MarketApi.getSwapQuote(detail.mintAddress, it) } }) { Text("Get quote") }
            Button(enabled = !busy && quote != null, onClick = {
                run { sol ->
                    signature = null
                    val prepared = MarketApi.prepareSwap(wallet.publicKey, detail.mintAddress, sol)
                    signature = walletController.signAndSendTransaction(Base64.decode(prepared.transaction, Base64.DEFAULT))
                }
            }) { Text("Swap") }
        }
        quote?.let {
            Text("You receive ≈ ${it.outputAmount} ${detail.symbol}", color = rnText, fontFamily = FontFamily.Monospace)
            it.priceImpact?.let { impact -> Text("Price impact $impact%", color = textMuted, style = MaterialTheme.typography.labelSmall) }
        }
        error?.let { Text(it, color = rnError, style = MaterialTheme.typography.bodySmall) }
        signature?.let {
            Spacer(Modifier.height(4.dp))
            Text("Swap sent", color = rnPrimaryBlue, fontWeight = FontWeight.SemiBold)
            Text("Signature: $it", color = textMuted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The watchlist keeps MarketTokens; the 24h change and liquidity are not known here. */
private fun TokenDetail.toMarketToken() = MarketToken(
    mintAddress, symbol, name, imageUri, price, null, marketCap, volume24h, null, pairUrl = pairUrl,
)
