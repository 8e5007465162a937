package com.mibeza.app

// Maps a watchlist index to its content type.
class MeScreenWatchType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before contentType runs.
        return contentType(items[index])
    }
}
