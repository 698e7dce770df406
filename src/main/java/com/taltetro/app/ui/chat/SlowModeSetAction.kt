/*
 * Sets the group's slow-mode interval to the fixed sec value through the view model's group
 * action.
 */
package com.taltetro.app.ui.chat

import com.taltetro.app.im.Protocol

class SlowModeSetAction(
    private val vm: ChatViewModel,
    private val sec: Int,
) : () -> Unit {
    override fun invoke() {
        vm.groupAction {
            Protocol.setSlowMode(it, sec)
        }
    }
}
