/*
 * Asks vm.groupAction to run the protocol unpin for this entry's clientMsgID in the group it
 * supplies.
 */
package com.taltetro.app.ui.chat

import com.taltetro.app.im.Protocol

internal class UnpinGroupMessageAction(
    private val vm: ChatViewModel,
    private val p: Protocol.PinnedEntry,
) : () -> Unit {
    override fun invoke() {
        vm.groupAction { groupID -> Protocol.unpinMessageInGroup(groupID, p.clientMsgID) }
    }
}
