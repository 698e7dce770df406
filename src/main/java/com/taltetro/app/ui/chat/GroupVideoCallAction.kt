package com.taltetro.app.ui.chat

/** click handler that starts a group video call (the flag set to `true`). */
internal class GroupVideoCallAction(private val onGroupCall: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        // A fixed argument lets this handler be a no-argument click callback.
        onGroupCall(true)
    }
}
