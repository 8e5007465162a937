package com.mibeza.app

// Default key for lazy list items: none.
class MeScreenNoKeyDefault : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
