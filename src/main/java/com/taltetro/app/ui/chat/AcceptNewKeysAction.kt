/*
 * Zero-argument click callback that asks the view model to accept new keys.
 */
package com.taltetro.app.ui.chat

internal class AcceptNewKeysAction(
    private val vm: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.acceptNewKeys()
    }
}
