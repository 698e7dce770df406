/*
 * Leaves the group through the view model and, once its callback fires, shows a toast and then
 * runs onLeft.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import com.taltetro.app.core.L10n

internal class LeaveGroupAction(
    private val vm: ChatViewModel,
    private val isOwner: Boolean,
    private val context: Context,
    private val onLeft: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.leaveGroup(isOwner) {
            // The same isOwner flag picks between the dismissal wording and the leave wording.
            Toast.makeText(context, if (isOwner) L10n.tr("群已解散", "Group dismissed") else L10n.tr("已退出群聊", "Left the group"), Toast.LENGTH_SHORT).show()
            onLeft()
        }
    }
}
