/*
 * Renders the body of a dialog for starting a group chat: a title, a name field, a scrollable
 * friend picker and a row with cancel and create buttons. The name and the selection live in
 * MutableState objects owned by the caller, so edits made here are visible to the caller and
 * survive recomposition of this content. The friend rows, the create click handler and the button
 * label come from helper objects that all share the same selected state.
 */
package com.taltetro.app.ui.contacts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n

import io.openim.android.sdk.models.UserInfo

internal class CreateGroupDialogContent(
    private val name: MutableState<String>,
    private val friends: List<UserInfo>,
    private val selected: MutableState<Set<String>>,
    private val onClose: () -> Unit,
    private val onCreate: (String, List<String>) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Text(L10n.tr("发起群聊", "New Group"), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                placeholder = { Text(L10n.tr("群名称", "Group name")) },
                singleLine = true,
            )
            // Capping the height at 280 dp makes a long friend list scroll inside the dialog
            // rather than push the buttons out of view.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .heightIn(max = 280.dp),
                content = FriendListContent(friends, selected),
            )
            Row(modifier = Modifier.padding(top = 12.dp)) {
                // The weighted spacer takes up the leftover width, which pushes both buttons to
                // the right end of the row.
                Spacer(Modifier.weight(1f))
                // Cancel calls onClose directly and leaves the name and selection in the caller's
                // state untouched.
                TextButton(onClick = onClose) { Text(L10n.tr("取消", "Cancel")) }
                // Creation needs a non-blank name and at least one selected friend. The name goes
                // to onCreate trimmed, and then the dialog closes.
                Button(
                    onClick = CreateGroupAction(onCreate, onClose, name, selected),
                    enabled = name.value.isNotBlank() && selected.value.isNotEmpty(),
                    content = CreateButtonLabel(selected),
                )
            }
        }
    }
}
