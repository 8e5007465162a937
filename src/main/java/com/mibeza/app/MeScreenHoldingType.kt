package com.mibeza.app

// Maps a holding index to its content type.
class MeScreenHoldingType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before contentType runs.
        return contentType(items[index])
    }
}
