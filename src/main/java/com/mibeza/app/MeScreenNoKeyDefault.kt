package com.mibeza.app

// Default content type for lazy list items: none.
class MeScreenNoKeyDefault : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null as Nothing?
    }
}
