/*
 * Holds a sector's list-level data: a token count instead of the tokens, and a nullable change24h.
 */
package com.mibeza.app

data class SectorSummary(
    val id: String,
    val name: String,
    val description: String,
    val tokenCount: Int,
    val change24h: Double?,
    val topSymbols: List<String>
)
