/*
 * Shows market sector boards and lets the user open one to see its tokens. BoardsScreen fetches
 * the sector summaries from MarketApi and draws each as a SectorCard, whose click passes only the
 * sector id to the caller. BoardDetailScreen fetches one sector by that id and lists its tokens as
 * RankedTokenRow cards, which turn a MarketToken into a TokenDetail when tapped. Both screens keep
 * the same state: the loaded data, a loading flag, a refreshing flag and an error message. A local
 * load function sets one flag, clears the error, calls the API inside runCatching and then resets
 * both flags, while a when block picks loading, error, empty or content, checked in that order.
 */
package com.mibeza.app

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** List of sector boards with pull-to-refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardsScreen(onOpenSector: (String) -> Unit) {
    var sectors by remember { mutableStateOf<List<SectorSummary>>(emptyList()) }
    // Starts true so the first frame shows the loading state before LaunchedEffect has started the
    // first fetch.
    var loading by remember { mutableStateOf(true) }
    // This is kept apart from loading so that a pull-to-refresh keeps the list on screen under the
    // refresh indicator instead of replacing it with LoadingState.
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // isRefresh picks which flag is raised: true for the pull gesture, false for the first load
    // and the error-state retry.
    fun load(isRefresh: Boolean = false) {
        scope.launch {
            if (isRefresh) refreshing = true else loading = true
            error = null
            // A failure leaves the previous sectors in place, but the error branch hides them. An
            // exception with no message falls back to the fixed text.
            runCatching { MarketApi.getSectors() }
                .onSuccess { sectors = it }
                .onFailure { error = it.message ?: "Failed to load boards" }
            // Both flags are cleared whatever the outcome, so a failed refresh stops the indicator
            // and shows ErrorState.
            loading = false
            refreshing = false
        }
    }
    // Keyed on Unit, so this runs once each time the screen enters composition. The fetch runs in
    // the remembered scope, which is cancelled when the screen leaves.
    LaunchedEffect(Unit) { load() }

    PullToRefreshBox(isRefreshing = refreshing, onRefresh = { load(true) }, modifier = Modifier.fillMaxSize()) {
        // error!! is needed because a delegated var cannot be smart-cast after the null check.
        when {
            loading -> LoadingState("Loading boards")
            error != null -> ErrorState(error!!) { load() }
            // This branch is reached only after a load succeeded with an empty list, because
            // loading and error are checked first.
            sectors.isEmpty() -> EmptyState("No boards right now", "Sector boards populate from live market data. Pull to refresh.")
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keying by id keeps each card's identity across refreshes. Ids must be unique in
                // the list, since LazyColumn rejects duplicate keys.
                items(sectors, key = { it.id }) { SectorCard(it, onOpenSector) }
                // A single footer item is placed after all the cards, so it shows at the end of
                // the scroll.
                item {
                    Text(
                        "Boards are heuristic groupings of the synced stream by name keywords — not a claim the issuer is in that sector.",
                        color = textMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun SectorCard(sector: SectorSummary, onOpenSector: (String) -> Unit) {
    Card(
        onClick = { onOpenSector(sector.id) },
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = rnCard),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name take the free width and pushes the change badge to the
                // right edge.
                Text(sector.name, color = rnText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                ChangeBadge(sector.change24h)
            }
            // The description is limited to two lines and ends with an ellipsis, so cards stay
            // about the same height.
            Text(
                sector.description,
                color = textMuted,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${sector.tokenCount} tokens", color = textMuted, fontSize = 12.sp)
                // The gap and the symbol list appear only when there are symbols, so an empty list
                // leaves no trailing space. For example, ["A", "B"] renders as "A · B".
                if (sector.topSymbols.isNotEmpty()) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        sector.topSymbols.joinToString(" · "),
                        color = accentBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** One board and its ranked tokens, with its own top bar and back button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardDetailScreen(sectorId: String, onOpenToken: (TokenDetail) -> Unit, onBack: () -> Unit) {
    // Stays null until the first successful fetch. The top bar shows "Board" until then.
    var detail by remember { mutableStateOf<SectorDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun load(isRefresh: Boolean = false) {
        scope.launch {
            if (isRefresh) refreshing = true else loading = true
            error = null
            // A failure keeps any earlier detail, and the error branch takes over the screen.
            runCatching { MarketApi.getSector(sectorId) }
                .onSuccess { detail = it }
                .onFailure { error = it.message ?: "Failed to load board" }
            loading = false
            refreshing = false
        }
    }
    // Keyed on sectorId, so opening a different board restarts the fetch for the new id.
    LaunchedEffect(sectorId) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.name ?: "Board", color = rnText, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = rnText) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = rnBackground),
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { load(true) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            when {
                loading -> LoadingState("Loading board")
                error != null -> ErrorState(error!!) { load() }
                else -> {
                    // The else branch is reached only when loading is false and error is null.
                    // That happens only after a load that succeeded, and a successful load sets
                    // detail before clearing loading.
                    val d = detail!!
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        item {
                            Column {
                                Text(d.description, color = textMuted, style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.height(4.dp))
                                // The count comes from the fetched token list. For example, 7
                                // tokens gives "7 tokens · ranked by 24h volume · heuristic
                                // labels".
                                Text("${d.tokens.size} tokens · ranked by 24h volume · heuristic labels", color = textMuted, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // An empty token list gets one placeholder card below the header, instead
                        // of an empty area.
                        if (d.tokens.isEmpty()) {
                            item {
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
                                    shape = RoundedCornerShape(16.dp),
                                    colors = CardDefaults.cardColors(containerColor = rnCard),
                                ) {
                                    Text(
                                        "No tokens currently match this board.",
                                        color = textMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp),
                                    )
                                }
                            }
                        } else {
                            // The rank is the list position plus one, so the first token is shown
                            // as 1. Rows are keyed by mintAddress.
                            itemsIndexed(d.tokens, key = { _, t -> t.mintAddress }) { index, token ->
                                RankedTokenRow(index + 1, token, onOpenToken)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun RankedTokenRow(rank: Int, token: MarketToken, onOpenToken: (TokenDetail) -> Unit) {
    // The token is converted to a TokenDetail only when tapped, not while the row is being
    // composed.
    Card(
        onClick = { onOpenToken(token.toTokenDetail()) },
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = rnCard),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 24dp width keeps the avatars lined up across rows whether the rank has one
            // or two digits.
            Text(rank.toString(), color = textMuted, fontSize = 13.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(24.dp))
            Avatar(token.imageUri, token.symbol)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the symbol and name the space left over, so the price column stays
            // at the right edge.
            Column(Modifier.weight(1f)) {
                Text(token.symbol, color = rnText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    token.name,
                    color = textMuted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // A missing price is shown as a dash instead of a formatted number.
                Text(
                    token.price?.let { formatPrice(it) } ?: "—",
                    color = rnText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(2.dp))
                ChangeBadge(token.change24h)
            }
        }
    }
}
