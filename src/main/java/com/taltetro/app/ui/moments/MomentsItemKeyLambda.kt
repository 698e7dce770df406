package com.taltetro.app.ui.moments

// Turns an item-based key into the index-based key the lazy list expects.
internal class MomentsItemKeyLambda<T>(val key: ((T) -> Any), val items: List<T>) :
    Function1<Int, Any> {
    /**
     * The key follows the item, not its position; index must lie within items.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
