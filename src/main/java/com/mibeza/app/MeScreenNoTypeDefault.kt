package com.mibeza.app

// Default content type for lazy list items: none.
class MeScreenNoTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        // Ignores its argument and always returns null, whatever the item.
        return null
    }
}
