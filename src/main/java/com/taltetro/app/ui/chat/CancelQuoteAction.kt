package com.taltetro.app.ui.chat

class CancelQuoteAction(
    private val vm: ChatViewModel,
) : () -> Unit {
    /**
     * Passes null to vm.quote, so no message is quoted any more.
     */
    override fun invoke() {
        vm.quote(null)
    }
}
