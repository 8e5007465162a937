package com.mibeza.app

/**
 * One SPL token balance of the connected wallet. uiAmountString, when the backend gives one, is
 * shown in place of the formatted amount.
 */
data class Holding(
    val mintAddress: String,
    val symbol: String,
    val amount: Double,
    val imageUri: String? = null,
    val uiAmountString: String? = null,
    val tokenProgram: TokenProgram = TokenProgram.SplToken,
) {
    val uiAmount: Double get() = amount
}

/** The token program that owns a holding's account. */
enum class TokenProgram(val label: String) {
    SplToken("SPL Token"),
    Token2022("Token-2022"),
}
