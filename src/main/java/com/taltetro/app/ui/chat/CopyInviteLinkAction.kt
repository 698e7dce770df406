/*
 * Copies the current invite link from shared state to the system clipboard as plain text, then
 * shows a short toast confirming the copy.
 */
package com.taltetro.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n

internal class CopyInviteLinkAction(
    private val context: Context,
    private val inviteLink: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The link is read when the action runs, so the latest value in the state is copied.
        cm.setPrimaryClip(ClipData.newPlainText("invite", inviteLink.value))
        Toast.makeText(context, L10n.tr("已复制", "Copied"), Toast.LENGTH_SHORT).show()
    }
}
