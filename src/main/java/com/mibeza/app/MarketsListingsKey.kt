/*
 * Turns a list index into a lazy-list key by applying key to the item at that index.
 */
package com.mibeza.app

internal class MarketsListingsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
