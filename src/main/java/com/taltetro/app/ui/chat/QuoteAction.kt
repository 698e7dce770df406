package com.taltetro.app.ui.chat

class QuoteAction(
    private val vm: ChatViewModel,
) : () -> Unit {
    /**
     * Always passes null to vm.quote; no message is given.
     */
    override fun invoke() {
        vm.quote(null)
    }
}
