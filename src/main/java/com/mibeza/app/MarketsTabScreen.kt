/*
 * Wraps MarketsScreen in a class, passing its token-open callback through.
 */
package com.mibeza.app

import androidx.compose.runtime.Composable

class MarketsTabScreen(
    private val onOpenToken: (TokenDetail) -> Unit
) {
    @Composable
    fun Content() {
        MarketsScreen(onOpenToken = onOpenToken)
    }
}
