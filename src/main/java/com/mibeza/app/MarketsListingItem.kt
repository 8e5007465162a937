/*
 * Renders one lazy-list entry as a ListingRow for the item at the given index, and passes
 * onOpenToken through unchanged.
 */
package com.mibeza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MarketsListingItem(
    private val items: List<*>,
    private val onOpenToken: (TokenDetail) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a MarketToken, or the cast below throws.
        ListingRow(
            token = items[index] as MarketToken,
            onOpenToken = onOpenToken,
        )
    }
}
