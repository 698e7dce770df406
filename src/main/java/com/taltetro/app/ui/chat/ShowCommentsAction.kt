/*
 * Opens comments for one message by storing its ID in the shared commentsFor state.
 */
package com.taltetro.app.ui.chat

/** ChatScreen 长按菜单：打开指定消息的评论。 */
internal class ShowCommentsAction(
    private val msgID: String,
    private val commentsFor: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        commentsFor.value = msgID
    }
}
