/*
 * Renders the confirmation prompt for blocking the chat peer, using two states owned by the
 * caller: blockConfirm decides whether the prompt is shown, and peerBlocked records the result.
 * Cancel only hides the prompt. Block hides it, then runs in the given coroutine scope to add the
 * peer to the IM blacklist. On success it sets peerBlocked and shows a short toast; on failure the
 * toast shows the error message.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM
import com.taltetro.app.ui.theme.EColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both MutableState fields are shared with the caller, so writing to them here recomposes whatever
 * reads them.
 */
class BlockConfirmContent(
    private val blockConfirm: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val peerUserID: String?,
    private val context: Context,
    private val peerBlocked: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension, this can only be called inside a column.
     */
    @Composable
    fun ColumnScope.Content() {
            Column(Modifier.fillMaxWidth().padding(18.dp)) {
                Text(L10n.tr("🚫 拉黑对方？","🚫 Block this user?"), style = MaterialTheme.typography.titleMedium)
                Text(L10n.tr("拉黑后将不再收到对方的消息，可在「我」页黑名单中解除。", "You will stop receiving their messages. Unblock anytime in Me > Blacklist."),
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = EColors.InkSoft, style = MaterialTheme.typography.bodyMedium)
                Row {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { blockConfirm.value = false }) { Text(L10n.tr("取消","Cancel")) }
                    TextButton(onClick = {
                        blockConfirm.value = false
                        scope.launch {
                            // With no peer ID, nothing is blocked and no toast appears, but the
                            // prompt is still closed.
                            val target = peerUserID ?: return@launch
                            // runCatching routes a thrown error to the failure toast instead of
                            // ending the coroutine with an exception.
                            runCatching { IM.blackAdd(target) }
                                .onSuccess { peerBlocked.value = true; Toast.makeText(context, L10n.tr("已拉黑","Blocked"), Toast.LENGTH_SHORT).show() }
                                .onFailure { Toast.makeText(context, "拉黑失败: ${it.message}", Toast.LENGTH_SHORT).show() }
                        }
                    }) { Text(L10n.tr("拉黑","Block")) }
                }
            }
    }
}
