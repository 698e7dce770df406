/*
 * Switches the chat into multi-select mode with only the pressed message selected.
 */
package com.taltetro.app.ui.chat

/** ChatScreen 长按菜单：进入多选模式并预选当前消息。 */
internal class SelectMessageAction(
    private val msgID: String,
    private val selMode: androidx.compose.runtime.MutableState<Boolean>,
    private val selected: androidx.compose.runtime.MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selMode.value = true
        // This replaces any earlier selection rather than adding to it.
        selected.value = setOf(msgID)
    }
}
