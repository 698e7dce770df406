/*
 * Draws a stateless comment editor: the caller owns the text, gets each keystroke through
 * onTextChange, and decides what Cancel and Send do; the card itself keeps no state.
 */
package com.taltetro.app.ui.moments

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltetro.app.core.L10n

/** The comment editor inside CommentDialog's card; Send passes the typed text on. */
@Composable
internal fun CommentCard(
    text: String,
    onTextChange: (String) -> Unit,
    onClose: () -> Unit,
    onSend: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(L10n.tr("评论", "Comment"), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            placeholder = { Text(L10n.tr("说点什么…", "Say something…")) },
            maxLines = 4,
        )
        Row(Modifier.padding(top = 12.dp)) {
            // The weighted spacer takes all spare width, pushing Cancel and Send to the row's end.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text(L10n.tr("取消", "Cancel")) }
            // Send stays disabled for empty or whitespace-only text such as "  ", but the text is
            // not trimmed, so spaces around real words reach onSend as typed.
            Button(onClick = { onSend(text) }, enabled = text.isNotBlank()) { Text(L10n.tr("发送", "Send")) }
        }
    }
}
