/*
 * Pairs a prepared transaction, kept as a String, with an expected output that may be null.
 */
package com.mibeza.app

data class SwapPreparation(
    val transaction: String,
    val expectedOutput: Double?
)
