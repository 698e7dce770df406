/*
 * Lays out the forward dialog body: a title, and under it a scrolling list of conversations built
 * by forwardDialogItems, where tapping a row calls onPick. The list reads the shared conversations
 * state, so changes to that list are shown.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltetro.app.core.L10n
import io.openim.android.sdk.models.ConversationInfo

@Composable
internal fun ColumnScope.ForwardDialogContent(
    onPick: (ConversationInfo) -> Unit,
    conversations: MutableState<List<ConversationInfo>>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    ) {
        Text(
            L10n.tr("转发到…", "Forward to…"),
            style = MaterialTheme.typography.titleMedium,
        )
        // The fixed 320dp height keeps the dialog the same size however many conversations there
        // are, and extra rows scroll.
        LazyColumn(
            modifier = Modifier.height(320.dp).padding(top = 8.dp),
            content = { forwardDialogItems(conversations, onPick) },
        )
    }
}
