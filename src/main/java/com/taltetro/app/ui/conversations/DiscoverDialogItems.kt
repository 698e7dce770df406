/*
 * Renders the discover dialog's group directory into a lazy list, choosing the content from a
 * shared list: a spinner while it is null, an empty-state text when it is empty, and one row per
 * group otherwise. The caller owns itemsState and joining, which this class reads during
 * composition. Each row passes both to its join action, so when joining changes, recomposition
 * re-enables or disables the buttons.
 */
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
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.theme.EColors
import kotlinx.coroutines.CoroutineScope

/**
 * As a function of LazyListScope, an instance can be passed directly wherever a lazy list content
 * lambda is expected.
 */
internal class DiscoverDialogItems(
    private val itemsState: MutableState<List<BridgeApi.DirectoryItem>?>,
    private val joining: MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onJoined: (String) -> Unit,
    private val context: Context,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Read once so that the null check, the empty check and the row builder all see the same
        // list.
        val items = itemsState.value
        // The null branch must come first so that the later branches can treat items as non-null.
        when {
            // Null means the directory has not arrived yet, which is distinct from an empty
            // result.
            items == null -> lazyListScope.item { CircularProgressIndicator(Modifier.padding(20.dp)) }
            items.isEmpty() -> lazyListScope.item(content = NoPublicGroupsText)
            else -> lazyListScope.items(
                count = items.size,
                key = { DiscoverDialogItemKey(DiscoverDialogKeyFn, items)(it)!! },
                contentType = DiscoverDialogContentType(DiscoverDialogNoContentType, items),
            ) { index ->
                val g = items[index]
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(g.name, g.faceURL, 38.dp)
                    Spacer(Modifier.width(10.dp))
                    // Weight 1f gives the text column the width left after the avatar and button,
                    // so long names and intros ellipsize instead of pushing the join button off
                    // the row.
                    Column(Modifier.weight(1f)) {
                        // A blank name falls back to the group ID, so every row shows some title.
                        Text(
                            g.name.ifBlank { g.groupID },
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The intro is appended only when it is non-blank, so a group with 12
                        // members and no intro reads "12 members" with no trailing separator.
                        Text(
                            L10n.tr("${g.memberCount} 位成员", "${g.memberCount} members") +
                                if (g.intro.isNotBlank()) " · ${g.intro}" else "",
                            style = MaterialTheme.typography.labelMedium,
                            color = EColors.inkSoft,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Disabled only for the group whose ID equals joining.value, so while one join
                    // is pending, the other groups' buttons stay enabled.
                    TextButton(
                        enabled = joining.value != g.groupID,
                        onClick = DiscoverDialogJoinAction(g, scope, joining, onJoined, context),
                        content = { DiscoverDialogJoinLabel(g, joining)(this) },
                    )
                }
            }
        }
    }
}
