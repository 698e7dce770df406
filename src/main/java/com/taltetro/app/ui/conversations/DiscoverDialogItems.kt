package com.taltetro.app.ui.conversations

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.theme.EColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the discover list into a LazyListScope. itemsState uses null for loading, an empty list
 * for no public groups, and otherwise one row per group.
 */
private class DiscoverDialogItems(
    private val itemsState: MutableState<List<BridgeApi.DirectoryItem>?>,
    private val joining: MutableState<String?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onJoined: (String) -> Unit,
    private val context: Context,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        val items = itemsState.value
        // The null check must come first, because isEmpty() is only reached once items is known to
        // be non-null.
        when {
            items == null -> lazyListScope.item { CircularProgressIndicator(Modifier.padding(20.dp)) }
            items.isEmpty() -> lazyListScope.item {
                Text("没有找到公开的群聊", Modifier.padding(20.dp), color = EColors.inkSoft)
            }
            else -> lazyListScope.items(items, key = { g -> g.groupID }) { g: BridgeApi.DirectoryItem ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(g.name, g.faceURL, 38.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // A group with a blank name shows its groupID instead, so the row is never
                        // left unlabelled.
                        Text(
                            g.name.ifBlank { g.groupID },
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The intro is appended only when it is non-blank, so a group with 12
                        // members and no intro reads "12 位成员" with no trailing separator.
                        Text(
                            "${g.memberCount} 位成员" +
                                if (g.intro.isNotBlank()) " · ${g.intro}" else "",
                            style = MaterialTheme.typography.labelMedium,
                            color = EColors.inkSoft,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // This disables only the row whose groupID is currently joining. The other
                    // rows stay clickable.
                    TextButton(
                        enabled = joining.value != g.groupID,
                        onClick = {
                            joining.value = g.groupID
                            scope.launch {
                                runCatching { BridgeApi.joinGroup(g.groupID) }
                                    .onSuccess {
                                        // A needVerification of 0 is reported as joined. Any other
                                        // value is reported as an application sent.
                                        toast(context,
                                            if (g.needVerification == 0) "已加入群聊" else "已申请加入")
                                        onJoined(g.groupID)
                                    }
                                    .onFailure { toast(context, "加入失败：${it.message}") }
                                // joining is cleared after either outcome, which re-enables the
                                // button.
                                joining.value = null
                            }
                        },
                        content = {
                            Text(if (joining.value == g.groupID) "处理中…" else "加入")
                        },
                    )
                }
            }
        }
    }
}
