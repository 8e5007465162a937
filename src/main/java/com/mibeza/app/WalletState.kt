/*
 * Immutable snapshot of the wallet connection returned by WalletController.
 */
package com.mibeza.app

data class WalletState(
    val publicKey: String = "",
    val accountLabel: String? = null,
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val error: String? = null,
)
