package com.mibeza.app

import androidx.compose.runtime.Composable

/**
 * One open token: the wallet is fixed at construction, like MeTabScreen's.
 */
class TokenDetailRoute(
    private val wallet: WalletState,
    private val walletController: WalletController,
    private val detail: TokenDetail,
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        TokenDetailScreen(wallet = wallet, walletController = walletController, detail = detail, onBack = onBack)
    }
}
