/*
 * Holds one market snapshot: an index plus three token lists.
 */
package com.mibeza.app

data class MarketOverview(val index: MexIndex, val tape: List<MarketToken>, val movers: List<MarketToken>, val listings: List<MarketToken>, val updatedAt: String)
