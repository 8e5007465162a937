/*
 * Holds one index reading: value, 24-hour change and constituent count.
 */
package com.mibeza.app

data class MexIndex(val id: String, val name: String, val value: Double, val change24h: Double, val constituents: Int, val updatedAt: String)
