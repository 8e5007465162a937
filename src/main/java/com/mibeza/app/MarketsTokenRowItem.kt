/*
 * Renders one lazy-list entry as a MarketTokenRow for the item at the given index, and passes
 * onOpenToken through unchanged.
 */
package com.mibeza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MarketsTokenRowItem(
    private val items: List<*>,
    private val onOpenToken: (TokenDetail) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a MarketToken, or the cast below throws.
        MarketTokenRow(
            token = items[index] as MarketToken,
            onOpenToken = onOpenToken,
        )
    }
}
