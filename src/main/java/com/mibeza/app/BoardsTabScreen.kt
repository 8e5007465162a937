package com.mibeza.app

import androidx.compose.runtime.Composable

/**
 * Holds only the open callback and hands it to BoardsScreen.
 */
class BoardsTabScreen(
    private val onOpenSector: (String) -> Unit
) {
    @Composable
    fun Content() {
        BoardsScreen(onOpenSector = onOpenSector)
    }
}
