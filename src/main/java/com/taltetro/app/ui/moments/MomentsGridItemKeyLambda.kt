package com.taltetro.app.ui.moments

// Turns an item-based key into the index-based key the lazy grid expects.
internal class MomentsGridItemKeyLambda<T>(val key: ((T) -> Any), val items: List<T>) :
    Function1<Int, Any> {
    /**
     * The key comes from the item at index, which must lie within items.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
