/*
 * Renders a token search panel whose text field, Search button and error retry all call search.
 * That function runs MarketApi.searchTokens in the composition's coroutine scope and writes the
 * loading, error and results states, and the when block turns those states into one of five
 * displays. Board chips for sectors appear only before any search has produced a result or error.
 * Only the query text is saveable, so after recreation the screen returns to its idle view with
 * the old query still typed.
 */
package com.mibeza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each pair is a chip label and the sector id passed to onOpenSector; the ids also serve as
 * LazyRow keys, so they must stay unique.
 */
private val SUGGESTED_BOARDS = listOf(
    "Cats" to "cats",
    "AI" to "ai",
    "Politics" to "politics",
    "Exchanges" to "exchanges",
    "OTC" to "otc",
)

@Composable
fun SearchScreen(
    onOpenToken: (TokenDetail) -> Unit,
    onOpenSector: (String) -> Unit,
) {
    val query = rememberSaveable { mutableStateOf("") }
    // Plain remember, not rememberSaveable, so loading, results, error and the running job are
    // lost on recreation while the query is kept.
    val loading = remember { mutableStateOf(false) }
    // Null means no search has finished yet, which differs from an empty list meaning the search
    // matched nothing; nothing resets it to null, so the chips stay hidden after the first result.
    val results = remember { mutableStateOf<List<MarketToken>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Held across recompositions so each new search can cancel the job started by the previous
    // one.
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Search tokens") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    search(scope, query, loading, error, results, searchJob)
                }),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = { search(scope, query, loading, error, results, searchJob) }) {
                Text("Search")
            }
        }

        // Once any search succeeds, results is non-null for the rest of this composition, so these
        // chips do not come back.
        if (results.value == null && !loading.value && error.value == null) {
            // The board chips only show up while the search panel is in its idle state.
            Text(
                "Browse boards",
                color = textMuted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Spacer(Modifier.height(8.dp))
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(SUGGESTED_BOARDS, key = { it.second }) { (label, id) ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(rnInputBg)
                            .border(1.dp, rnBorder, RoundedCornerShape(999.dp))
                            .clickable { onOpenSector(id) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(label, color = rnText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        when {
            // Loading is checked first, so earlier results or an error stay hidden behind the
            // spinner while a new search runs.
            loading.value -> LoadingState("Searching")
            // Retry reuses the current query; if the field is now blank, search returns early and
            // this error stays on screen.
            error.value != null -> ErrorState(error.value!!) { search(scope, query, loading, error, results, searchJob) }
            results.value == null -> EmptyState("Find any indexed token", "Search by symbol or name across the live MibeZa index.")
            results.value!!.isEmpty() -> EmptyState("No results found", "Try another symbol or name.")
            else -> LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { SectionTitle("Tokens (${results.value!!.size})") }
                // Keys must be unique within a lazy list, so the API must not return two tokens
                // with the same mintAddress.
                items(results.value!!, key = { it.mintAddress }) { token -> MarketTokenRow(token, onOpenToken) }
            }
        }
    }
}

private fun search(
    scope: CoroutineScope,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    results: MutableState<List<MarketToken>?>,
    searchJob: MutableState<Job?>,
) {
    // A blank or whitespace-only query starts nothing and leaves the current results, error and
    // job as they are.
    if (query.value.isBlank()) return
    // A newer search cancels the one still running, so an older answer never replaces it.
    searchJob.value?.cancel()
    searchJob.value = scope.launch {
        loading.value = true
        // Clearing the error first means a retry that succeeds leaves no stale message, while the
        // previous results stay until the new ones replace them.
        error.value = null
        runCatching { MarketApi.searchTokens(query.value) }
            .onSuccess { results.value = it }
            .onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "Search failed" }
        // Runs after both success and failure, so the spinner clears unless a newer search took over.
        loading.value = false
    }
}
