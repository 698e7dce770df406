/*
 * Turns a per-item key lambda into an index lookup over items; i must be in range.
 */
package com.taltetro.app.ui.chat

internal class GroupPanelItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
