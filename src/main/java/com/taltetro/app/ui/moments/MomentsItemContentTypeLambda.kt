package com.taltetro.app.ui.moments

// Turns an item-based content type into the index-based one the lazy list expects.
internal class MomentsItemContentTypeLambda<T>(val contentType: ((T) -> Any?), val items: List<T>) :
    Function1<Int, Any?> {
    /**
     * The type comes from the item at index, which must lie within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
