/*
 * Wraps MeScreen in a class, forwarding the wallet, controller and callbacks it was built with.
 */
package com.mibeza.app

import androidx.compose.runtime.Composable

class MeTabScreen(
    private val wallet: WalletState,
    private val walletController: WalletController,
    private val onWalletChanged: (WalletState) -> Unit,
    private val onOpenToken: (TokenDetail) -> Unit
) {
    @Composable
    fun Content() {
        // The wallet field is fixed, so changes sent to onWalletChanged never update it.
        MeScreen(
            wallet = wallet,
            walletController = walletController,
            onWalletChanged = onWalletChanged,
            onOpenToken = onOpenToken
        )
    }
}
