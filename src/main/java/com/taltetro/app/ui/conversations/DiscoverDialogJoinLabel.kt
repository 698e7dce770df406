/*
 * Draws the Join button's label. It shows "…" while joiningState holds this item's groupID, and
 * the localized "Join" otherwise.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n

class DiscoverDialogJoinLabel(
    private val item: com.taltetro.app.data.BridgeApi.DirectoryItem,
    private val joiningState: androidx.compose.runtime.MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
                                                // Reading joiningState.value here makes the label
                                                // recompose when the join action sets or clears the
                                                // value.
                                                Text(
                                                    text = if (joiningState.value == item.groupID) "…" else L10n.tr("加入", "Join"),
                                                )
        }
    }
}
