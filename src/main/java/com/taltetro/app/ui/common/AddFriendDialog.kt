package com.taltetro.app.ui.common

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Add-user link dialog: sends [targetUser] a friend request. */
@Composable
fun AddFriendDialog(targetUser: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var sending by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L10n.tr("添加好友", "Add friend")) },
        text = { Text(L10n.tr("向 $targetUser 发送好友申请？", "Send a friend request to $targetUser?")) },
        confirmButton = {
            TextButton(enabled = !sending, onClick = {
                sending = true
                // Main: the toasts below need the main thread, whatever thread the SDK answers on.
                scope.launch(Dispatchers.Main) {
                    runCatching { IM.addFriend(targetUser, "") }
                        .onSuccess {
                            Toast.makeText(ctx, L10n.tr("好友申请已发送", "Friend request sent"), Toast.LENGTH_SHORT).show()
                            onDismiss()
                        }
                        .onFailure { Toast.makeText(ctx, L10n.tr("发送失败: ${it.message}", "Failed: ${it.message}"), Toast.LENGTH_SHORT).show() }
                    sending = false
                }
            }) { Text(L10n.tr("发送", "Send")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L10n.tr("取消", "Cancel")) } },
    )
}
