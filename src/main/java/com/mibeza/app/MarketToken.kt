/*
 * Holds one token's market figures, any of which may be null, and maps them to a TokenDetail.
 */
package com.mibeza.app

data class MarketToken(
    val mintAddress: String,
    val symbol: String,
    val name: String,
    val imageUri: String?,
    val price: Double?,
    val change24h: Double?,
    val marketCap: Double?,
    val volume24h: Double?,
    val liquidityUsd: Double?,
    val sectors: List<String> = emptyList(),
    val pairCreatedAt: Long? = null,
    val pairUrl: String? = null
) {
    /**
     * A blank name falls back to symbol and a blank symbol to "NEW"; a null marketCap or volume24h
     * becomes 0.0, while price stays nullable.
     */
    fun toTokenDetail(): TokenDetail {
        return TokenDetail(
            mintAddress,
            "",
            if (name.isBlank()) symbol else name,
            if (symbol.isBlank()) "NEW" else symbol,
            imageUri,
            null,
            null,
            null,
            null,
            pairUrl,
            null,
            price,
            marketCap ?: 0.0,
            volume24h ?: 0.0,
            0.0
        )
    }
}
