/*
 * Holds a quote's output amount as text, with a price impact that may be null.
 */
package com.mibeza.app

data class SwapQuote(
    val outputAmount: String,
    val priceImpact: String?
)
