/*
 * Renders the body of the saved-messages dialog card as a composable function object, choosing
 * between a loading line, an empty hint and a scrollable list according to the shared items state.
 * The list rows come from savedDialogListContent, which receives that same items state along with
 * the coroutine scope, bridge and credentials. A Refresh button hands the reload state to
 * SavedDialogReloadAction, and a Close button calls onClose.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope

import com.taltetro.app.core.Credentials
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.theme.EColors

import kotlinx.coroutines.CoroutineScope

/** Card content of the saved-messages dialog (Kotlin `ColumnScope.() -> Unit`). */
internal class SavedDialogColumnContent(
    private val items: MutableState<List<BridgeApi.StarItem>?>,
    private val scope: CoroutineScope,
    private val bridge: BridgeApi,
    private val me: Credentials,
    private val onClose: () -> Unit,
    private val reload: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
    @Suppress("CyclomaticComplexMethod")
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // Makes the card's ColumnScope the receiver for the nested layout below.
        with(cardScope) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    L10n.tr("⭐ 收藏消息", "⭐ Saved Messages"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // null means the saved items are still loading
                val list = items.value
                // The null branch must come first, because Kotlin then smart-casts list to
                // non-null for the isEmpty and list branches.
                when {
                    list == null ->
                        Text(
                            L10n.tr("加载中…", "Loading…"),
                            modifier = Modifier.padding(vertical = 20.dp),
                            color = EColors.inkSoft,
                        )
                    // A loaded but empty list shows a usage hint instead of an empty LazyColumn.
                    list.isEmpty() ->
                        Text(
                            L10n.tr(
                                "还没有收藏，长按消息选「收藏」",
                                "Nothing saved yet. Long-press a message and choose Save.",
                            ),
                            modifier = Modifier.padding(vertical = 20.dp),
                            color = EColors.inkSoft,
                        )
                    else ->
                        LazyColumn(
                            modifier = Modifier.height(340.dp).padding(top = 8.dp),
                        ) {
                            // The list is capped at 340dp tall, so long lists scroll inside the
                            // card. The row builder gets the items state itself rather than the
                            // unpacked list.
                            savedDialogListContent(items, scope, bridge, me)
                        }
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weighted Spacer takes all leftover width, which pushes both buttons to
                    // the right end despite Arrangement.Start.
                    Spacer(Modifier.weight(1f))
                    // remember keeps a single SavedDialogReloadAction across recompositions, so
                    // the button receives the same onClick object each time.
                    TextButton(onClick = remember { SavedDialogReloadAction(reload) }) {
                        Text(L10n.tr("刷新", "Refresh"))
                    }
                    // SavedCloseLabel supplies this button's content lambda, while onClose is
                    // passed straight through as the click handler.
                    TextButton(onClick = onClose, content = SavedCloseLabel)
                }
            }
        }
    }
}
