package com.mibeza.app

// Maps a holding index to its item key.
class MeScreenHoldingKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must lie within items; Compose requires unique keys.
        return key(items[index])
    }
}
