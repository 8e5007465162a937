/*
 * Holds the two navigation callbacks and passes them unchanged into SearchScreen whenever the
 * tab's content composes.
 */
package com.mibeza.app

import androidx.compose.runtime.Composable

class SearchTabScreen(
    private val onOpenToken: (TokenDetail) -> Unit,
    private val onOpenSector: (String) -> Unit,
) {
    @Composable
    fun Content() {
        SearchScreen(onOpenToken = onOpenToken, onOpenSector = onOpenSector)
    }
}
