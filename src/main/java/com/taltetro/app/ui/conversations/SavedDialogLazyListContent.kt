package com.taltetro.app.ui.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.Credentials
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.theme.EColors

import kotlinx.coroutines.CoroutineScope

/**
 * Renders the saved items held in [items] as rows, each with sender, time, snapshot text and
 * a close button.
 */
private class SavedDialogLazyListContent(
    private val items: MutableState<List<BridgeApi.StarItem>?>,
    private val scope: CoroutineScope,
    private val bridge: BridgeApi,
    private val me: Credentials
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
            // Null while a refresh reloads: the list is about to give way to the loading text, so
            // it renders no rows, like an empty list.
            val itemList = items.value ?: return
            // Keys from starItemKey must be unique across the list, because Compose lazy lists
            // reject duplicate keys.
            // Key and content lambdas index into the list read above, so count and lookups stay
            // consistent.
            listScope.items(
                    count = itemList.size,
                    key = { index -> starItemKey(itemList[index]) },
                    contentType = { null },
                    itemContent = { index ->
                        val item = itemList[index]
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Weight takes the width left over after the 28dp button, so long text
                            // never pushes the button off the row.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    "${item.senderNickname} · ${timeOf(item.sendTime)}",
                                    color = EColors.inkSoft,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // Blank snapshots show a generic message placeholder
                                val snapshotText = if (item.snapshot.isNotBlank()) item.snapshot else L10n.t("previewMsg")
                                Text(
                                    snapshotText,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // Each row gets its own action bound to that row's item.
                            IconButton(
                                onClick = UnstarItemAction(item,  scope, items, bridge, me),
                                modifier = Modifier.size(28.dp),
                                content = UnsaveIcon
                            )
                        }
                        HorizontalDivider(color = EColors.line, thickness = 0.5.dp)
                    }
                )
        }
}

/** The saved rows; [items] must hold a list (not null) when this runs. */
internal fun LazyListScope.savedDialogListContent(
    items: MutableState<List<BridgeApi.StarItem>?>,
    scope: CoroutineScope,
    bridge: BridgeApi,
    me: Credentials,
) = SavedDialogLazyListContent(items, scope, bridge, me).invoke(this)
