/*
 * Zero-argument click callback that asks the view model to resend this particular message.
 */
package com.taltetro.app.ui.chat

import io.openim.android.sdk.models.Message

internal class RetryMessageAction(
    private val vm: ChatViewModel,
    private val msg: Message,
) : () -> Unit {
    override fun invoke() {
        vm.retry(msg)
    }
}
