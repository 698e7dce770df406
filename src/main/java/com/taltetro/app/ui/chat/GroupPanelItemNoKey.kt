package com.taltetro.app.ui.chat

/**
 * Returns null for every item, so no item gets a key.
 */
internal object GroupPanelItemNoKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
