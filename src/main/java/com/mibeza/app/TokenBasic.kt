/*
 * Holds a token's identifiers and a nullable image URI, plus marketCap and volume24h as non-null
 * Doubles.
 */
package com.mibeza.app

data class TokenBasic(
    val mintAddress: String,
    val name: String,
    val symbol: String,
    val imageUri: String?,
    val marketCap: Double,
    val volume24h: Double
)
