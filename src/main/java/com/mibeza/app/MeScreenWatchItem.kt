/*
 * Renders one watchlist row in a lazy list, given its index. Opening forwards the token to the
 * caller's callback. Removing toggles the token in WatchlistStore and then rereads the whole
 * stored list into the shared state, so the list recomposes with the new contents.
 */
package com.mibeza.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Renders one watchlist row; toggling removes/adds the token and reloads the list.
class MeScreenWatchItem(
    private val items: List<MarketToken>,
    private val onOpenToken: (MarketToken) -> Unit,
    private val context: Context,
    private val watchlist: MutableState<List<MarketToken>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onOpen = remember(key1 = onOpenToken, key2 = item) {
            tokenOpenAction(onOpenToken, item)
        }
        val onToggle = remember(key1 = context, key2 = item) {
            {
                // The toggle runs before the reload so that the reread list already reflects the
                // change.
                WatchlistStore.toggle(context, item)
                meScreenReloadWatchlist(context, watchlist)
            }
        }
        WatchRow(
            token = item,
            onOpenToken = onOpen,
            onRemove = onToggle
        )
    }
}

fun tokenOpenAction(onOpenToken: (MarketToken) -> Unit, token: MarketToken): () -> Unit = { onOpenToken(token) }

/** Rereads the stored watchlist into the list's state. */
fun meScreenReloadWatchlist(context: Context, watchlist: MutableState<List<MarketToken>>) {
    // Assigning a new list to the state's value is what notifies composables that read it.
    watchlist.value = WatchlistStore.all(context)
}
