package com.mibeza.app

// Maps a watchlist index to its content type.
class MeScreenTokenType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before contentType runs.
        return contentType(items[index])
    }
}
