/*
 * Turns a per-item content-type lambda into an index lookup over items; i must be in range.
 */
package com.taltetro.app.ui.chat

internal class GroupPanelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
