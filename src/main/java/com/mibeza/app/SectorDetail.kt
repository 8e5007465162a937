/*
 * Holds one sector's id, name, description and the full list of its market tokens.
 */
package com.mibeza.app

data class SectorDetail(
    val id: String,
    val name: String,
    val description: String,
    val tokens: List<MarketToken>,
)
