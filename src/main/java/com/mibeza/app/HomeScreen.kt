/*
 * Builds the markets tab in Compose. MarketsScreen keeps four pieces of remembered state, and load
 * fills them from MarketApi.getOverview in a coroutine on first show, on pull-to-refresh and on
 * retry. The screen then shows a loader, an error, or a LazyColumn built from the overview's
 * index, tape, movers and listings. Each row or chip converts its MarketToken with toTokenDetail
 * and passes it to the caller's onOpenToken. The formatting helpers at the end turn prices, market
 * caps and timestamps into the short labels those rows display.
 */
package com.mibeza.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Markets tab.
 *
 * Composed vertically:
 *   1. Index card — hero with sparkline + 24h % badge.
 *   2. Ticker tape — horizontal scroll row of tokens.
 *   3. Top movers — token rows.
 *   4. New listings — up to 6 rows with a "NEW" pill + "listed Xh ago".
 *   5. Empty / error / loading states.
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketsScreen(onOpenToken: (TokenDetail) -> Unit) {
    // Stays null until a fetch succeeds, and a later failure does not clear it.
    var overview by remember { mutableStateOf<MarketOverview?>(null) }
    // Starts true so the first frame shows the loader instead of reading the still-null overview.
    var loading by remember { mutableStateOf(true) }
    // Drives only the pull indicator, so a refresh never brings up the full-screen loader.
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The fetch coroutines run in this scope, which is tied to the screen's time in composition,
    // rather than in the LaunchedEffect's own scope.
    val scope = rememberCoroutineScope()

    // First load
    LaunchedEffect(Unit) { load(scope, { refreshing = it }, { loading = it }, { error = it }, { overview = it }) }

    // Every state lambda passed to load writes straight into the remembered vars above. That write
    // is what triggers recomposition when a fetch finishes.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { load(scope, { refreshing = it }, { loading = it }, { error = it }, { overview = it }, isRefresh = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Order matters here: loading wins over error, and the data branch is reached only when
        // both are clear.
        when {
            loading -> LoadingState("Loading markets")
            // Retry calls load without isRefresh, so the error is replaced by the full-screen
            // loader, not the pull spinner.
            error != null -> ErrorState(error!!, onRetry = { load(scope, { refreshing = it }, { loading = it }, { error = it }, { overview = it }) })
            else -> {
                // This branch assumes a successful load has already set overview, since loading is
                // false and error is null.
                val data = overview!!
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The index card is always the first item, even when every token list is
                    // empty.
                    item { IndexHeroCard(data.index) }
                    if (data.tape.isNotEmpty()) {
                        item { SectionHeader("Ticker tape", subtitle = "24h price change") }
                        item { TickerTape(tokens = data.tape, onOpenToken = onOpenToken) }
                    }
                    if (data.movers.isNotEmpty()) {
                        item { SectionHeader("Top movers", subtitle = "by absolute 24h change") }
                        // The "mover-" prefix keeps keys unique across the whole LazyColumn when a
                        // mint also appears in listings. Mint addresses must still be unique
                        // within movers itself.
                        items(data.movers.size, key = { "mover-${data.movers[it].mintAddress}" }) { i ->
                            MarketTokenRow(
                                token = data.movers[i],
                                onOpenToken = onOpenToken,
                            )
                        }
                    }
                    if (data.listings.isNotEmpty()) {
                        item { SectionHeader("New listings", subtitle = "first seen within 24h") }
                        // The count is capped at six but indexes the full list. With 9 listings,
                        // take(6).size is 6, so rows are built for indices 0 to 5.
                        items(data.listings.take(6).size, key = { "listing-${data.listings[it].mintAddress}" }) { i ->
                            ListingRow(
                                token = data.listings[i],
                                onOpenToken = onOpenToken,
                            )
                        }
                    }
                    // Shown only when all three lists are empty. The index card and footer still
                    // render around it.
                    if (data.tape.isEmpty() && data.movers.isEmpty() && data.listings.isEmpty()) {
                        item(content = marketsQuietEmptyState())
                    }
                    // formatUpdatedAt is evaluated during composition, so the age label changes
                    // only when the screen recomposes, for example after a reload.
                    item {
                        // Footer — provenance hint
                        Text(
                            text = "Updated ${formatUpdatedAt(data.updatedAt)} · heuristic sector labels · not investment advice",
                            color = textMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Starts one fetch and reports progress through the four setters.
 */
private fun load(
    scope: CoroutineScope,
    refreshingSetter: (Boolean) -> Unit,
    loadingSetter: (Boolean) -> Unit,
    errorSetter: (String?) -> Unit,
    overviewSetter: (MarketOverview?) -> Unit,
    isRefresh: Boolean = false,
) {
    // Each call launches its own coroutine and does not cancel an earlier one, so overlapping
    // calls each write their own result when they finish.
    scope.launch {
        // A refresh raises only the refreshing flag, while a first load or retry raises loading.
        if (isRefresh) refreshingSetter(true) else loadingSetter(true)
        // Cleared before the fetch so the when in MarketsScreen stops showing the old error.
        errorSetter(null)
        // runCatching turns any thrown exception into the failure branch. An exception without a
        // message gets the fixed fallback text.
        runCatching { MarketApi.getOverview() }
            .onSuccess(overviewSetter)
            .onFailure { errorSetter(it.message ?: "Failed to load markets") }
        // Both flags are lowered after either outcome, whichever one was raised.
        loadingSetter(false)
        refreshingSetter(false)
    }
}

/**
 * Hero card: a name pill over either the index value and badge or a shortfall notice, then a
 * sparkline and a caption.
 */
@Composable
fun IndexHeroCard(index: MexIndex) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = rnCard),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Header row: index name pill followed by a subtitle
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 999.dp corner radius is far larger than the pill's height, so the ends render
                // fully rounded.
                Box(
                    modifier = Modifier
                        .background(mexGold.copy(alpha = 0.15f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = index.name,
                        color = mexGold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "MibeZa flagship index",
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            Spacer(Modifier.height(10.dp))

            // With fewer than 10 constituents the value and badge are replaced by a notice, but
            // the sparkline and caption below still draw.
            if (index.constituents < 10) {
                Text(
                    text = "Insufficient constituents today",
                    color = rnText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = "Only ${index.constituents} tokens passed the live filters.",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Row(verticalAlignment = Alignment.Bottom) {
                    // Formatted to one decimal, so 1234.56 shows as "1234.6". Its colour follows
                    // the sign of change24h, and zero counts as up.
                    Text(
                        text = "%.1f".format(index.value),
                        color = if (index.change24h >= 0) rnPrimaryBlue else rnError,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Spacer(Modifier.width(10.dp))
                    ChangeBadge(change24h = index.change24h)
                }
            }

            Sparkline(
                change = index.change24h,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .padding(top = 6.dp),
            )

            Text(
                text = "Liquidity-weighted 24h change of the top ${index.constituents} sector-classified tokens",
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Percent pill. A null change gives a muted dash.
 */
@Composable
fun ChangeBadge(change24h: Double?) {
    val isNull = change24h == null
    // The 0.0 default only prevents a null comparison, because isNull is checked first when
    // picking colour and text.
    val isUp = (change24h ?: 0.0) >= 0
    val color = if (isNull) textMuted else if (isUp) rnPrimaryBlue else rnError
    val text = when {
        isNull -> "—"
        // %% prints a literal percent sign. For example, 3.456 gives "+3.46%", 0.0 gives "+0.00%",
        // and -1.2 takes the else branch as "-1.20%".
        isUp -> "+%.2f%%".format(change24h)
        else -> "%.2f%%".format(change24h)
    }
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
fun Sparkline(change: Double, modifier: Modifier = Modifier) {
    // Renders a single bezier swoop toward the top/bottom edge based on the
    // sign of `change`.
    val color = if (change >= 0) rnPrimaryBlue else rnError
    // Only the sign of change picks the shape, and the magnitude is ignored. Canvas y grows
    // downward, so a smaller y is higher.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val midY = h / 2f
        val path = Path().apply {
            moveTo(0f, midY)
            // With height 100 and change ≥ 0, the curve leaves (0, 50), pulls toward y 5 and
            // passes (0.6w, 60). A negative change mirrors this, with control y 95 and point y 40.
            quadraticBezierTo(w * 0.35f, midY - (if (change >= 0) h * 0.45f else -h * 0.45f), w * 0.60f, midY + (if (change >= 0) h * 0.10f else -h * 0.10f))
            // Rising, the second control sits at y 85 and the curve ends high at y 12. Falling,
            // the control sits at y 15 and the curve ends low at y 88.
            quadraticBezierTo(w * 0.80f, midY + (if (change >= 0) h * 0.35f else -h * 0.35f), w, if (change >= 0) h * 0.12f else h * 0.88f)
        }
        // The 3f stroke width is in pixels, not dp, so its visual thickness varies with screen
        // density.
        drawPath(path = path, color = color, style = Stroke(width = 3f))
    }
}

@Composable
fun TickerTape(tokens: List<MarketToken>, onOpenToken: (TokenDetail) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys only need to be unique within this LazyRow, so each mint may appear at most once in
        // the tape.
        items(tokens.size, key = { "tape-${tokens[it].mintAddress}" }) { i ->
            val token = tokens[i]
            // clickable comes before padding, so the padded area of the chip is tappable too.
            Row(
                modifier = Modifier
                    .background(rnCard, RoundedCornerShape(999.dp))
                    .border(1.dp, rnBorder, RoundedCornerShape(999.dp))
                    .clickable { onOpenToken(token.toTokenDetail()) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(token.imageUri, token.symbol)
                Spacer(Modifier.width(6.dp))
                Text(token.symbol, color = rnText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                ChangeBadge(change24h = token.change24h)
            }
        }
    }
}

@Composable
fun MarketTokenRow(token: MarketToken, onOpenToken: (TokenDetail) -> Unit) {
    // Elevation is zero at rest and when pressed, so a tap gives a ripple but no lift, and the
    // border supplies the outline.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = rnCard),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
        onClick = { onOpenToken(token.toTokenDetail()) },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(token.imageUri, token.symbol)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name column the leftover width, which keeps the price column
            // pinned to the right. Long names are ellipsised.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = token.symbol,
                    color = rnText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = token.name,
                    color = textMuted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                (token.price?.let { formatPrice(it) } ?: token.marketCap?.let { "MC " + formatCurrency(it) } ?: "—").let {
                    Text(it, color = rnText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                }
                Spacer(Modifier.height(2.dp))
                ChangeBadge(change24h = token.change24h)
            }
        }
    }
}

@Composable
fun ListingRow(token: MarketToken, onOpenToken: (TokenDetail) -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = rnCard),
        shape = RoundedCornerShape(16.dp),
        onClick = { onOpenToken(token.toTokenDetail()) },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(token.imageUri, token.symbol)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = token.symbol,
                        color = rnText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .background(mexGold.copy(alpha = 0.18f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text("NEW", color = mexGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Text(token.name, color = textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                (token.marketCap?.let { "MC " + formatCurrency(it) } ?: "MC —").let {
                    Text(it, color = rnText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                }
                // The age line is omitted when the creation time is unknown.
                if (token.pairCreatedAt != null) {
                    Text(
                        text = "listed ${formatAge(token.pairCreatedAt)}",
                        color = textMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Thresholds are inclusive. For example, 12.3456 gives "$12.35", 0.0123456 gives "$0.0123", and
 * 0.000012345 gives "$0.000012". Anything below 0.01, including negatives, gets six decimals.
 */
fun formatPrice(value: Double): String = when {
    value >= 1 -> "$" + "%.2f".format(value)
    value >= 0.01 -> "$" + "%.4f".format(value)
    else -> "$" + "%.6f".format(value)
}

/**
 * Compact dollars for market caps and volumes: 1_250_000.0 gives "$1.25M", 950.0 gives "$950.00".
 */
fun formatCurrency(value: Double): String = when {
    // Bounds are inclusive and checked from largest down. So 2_500_000_000.0 gives "$2.50B" and
    // 4_200.0 gives "$4.20K".
    value >= 1e9 -> "$" + "%.2fB".format(value / 1e9)
    value >= 1e6 -> "$" + "%.2fM".format(value / 1e6)
    value >= 1e3 -> "$" + "%.2fK".format(value / 1e3)
    else -> "$" + "%.2f".format(value)
}

fun formatAge(pairCreatedAt: Long): String {
    // Expects epoch milliseconds. Integer division truncates, so 59 seconds is 0 minutes, and a
    // future time gives a negative value that also reads "just now".
    val diffMin = (System.currentTimeMillis() - pairCreatedAt) / 60000
    val hours = diffMin / 60
    val days = hours / 24
    return when {
        diffMin < 1 -> "just now"
        diffMin < 60 -> "${diffMin}m ago"
        // Truncated again: 90 minutes gives "1h ago", and 3000 minutes (50 hours) falls through to
        // "2d ago".
        hours < 24 -> "${hours}h ago"
        else -> "${days}d ago"
    }
}

/**
 * Ages are never rolled up into hours, so 125 minutes shows as "125m ago".
 */
fun formatUpdatedAt(iso: String): String =
    runCatching {
        // Text that Instant.parse rejects throws here. getOrDefault then returns the first ten
        // characters of the raw string, or the whole string if it is shorter.
        val instant = Instant.parse(iso)
        val diffMin = (System.currentTimeMillis() - instant.toEpochMilli()) / 60000
        if (diffMin < 1) "just now" else "${diffMin}m ago"
    }.getOrDefault(iso.take(10))
