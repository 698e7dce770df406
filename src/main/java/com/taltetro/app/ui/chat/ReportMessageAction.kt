/*
 * Marks the pressed message as the report target and opens the report dialog.
 */
package com.taltetro.app.ui.chat

import io.openim.android.sdk.models.Message

/** ChatScreen 长按菜单的"举报"动作：记下要举报的消息并打开举报对话框。 */
internal class ReportMessageAction(
    private val msg: Message,
    private val reportTarget: androidx.compose.runtime.MutableState<Message?>,
    private val reportOpen: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The target is set first, so it already holds this message when the open flag turns true.
        reportTarget.value = msg
        reportOpen.value = true
    }
}
