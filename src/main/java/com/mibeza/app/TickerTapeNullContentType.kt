/*
 * A content-type function that returns null for any item it is given.
 */
package com.mibeza.app

internal class TickerTapeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
