package com.mibeza.app

// Maps a watchlist index to its item key.
class MeScreenTokenKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The index must lie within items; Compose requires unique keys.
        return key(items[index])
    }
}
