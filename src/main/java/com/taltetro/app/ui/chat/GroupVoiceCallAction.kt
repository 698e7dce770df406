package com.taltetro.app.ui.chat

/** click handler that starts a group voice call (the flag set to `false`). */
internal class GroupVoiceCallAction(private val onGroupCall: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        // A fixed argument lets this handler be a no-argument click callback.
        onGroupCall(false)
    }
}
