package com.mibeza.app

/**
 * What the token detail screen shows, in the order MarketToken.toTokenDetail() passes it.
 */
data class TokenDetail(
    val mintAddress: String,
    val description: String,
    val name: String,
    val symbol: String,
    val imageUri: String?,
    val website: String?,
    val twitter: String?,
    val telegram: String?,
    val creator: String?,
    val pairUrl: String?,
    val createdAt: Long?,
    val price: Double?,
    val marketCap: Double,
    val volume24h: Double,
    val liquidityUsd: Double,
)
