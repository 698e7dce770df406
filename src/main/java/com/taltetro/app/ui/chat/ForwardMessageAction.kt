package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM

import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CoroutineScope

internal class ForwardMessageAction(
    private val fwd: Message,
    private val conv: ConversationInfo,
    private val single: Boolean,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Exactly one target is set: userID for a single chat, groupID otherwise, the other empty.
        // Any thrown failure becomes a toast.
        runCatching { IM.send(fwd, conv.userID.takeIf { single } ?: "", conv.groupID.takeIf { !single } ?: "") }
            .onSuccess { Toast.makeText(context, L10n.tr("已转发", "Forwarded"), Toast.LENGTH_SHORT).show() }
            .onFailure { Toast.makeText(context, "转发失败: ${it.message}", Toast.LENGTH_SHORT).show() }
    }
}
