package com.mibeza.app

import androidx.compose.runtime.Composable

/**
 * One open board: keeps its id and callbacks and hands them to BoardDetailScreen.
 */
class BoardDetailRoute(
    private val sectorId: String,
    private val onOpenToken: (TokenDetail) -> Unit,
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        BoardDetailScreen(sectorId = sectorId, onOpenToken = onOpenToken, onBack = onBack)
    }
}
