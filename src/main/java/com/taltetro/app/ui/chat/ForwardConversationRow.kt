/*
 * Draws one tappable conversation row: its display name across the full width, with a thin divider
 * line below it. Tapping the row passes that conversation to the pick callback.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltetro.app.ui.theme.EColors
import io.openim.android.sdk.models.ConversationInfo

@Composable
internal fun LazyItemScope.ForwardConversationRow(
    info: ConversationInfo,
    onPick: (ConversationInfo) -> Unit,
) {
    Text(
        info.showName.orEmpty(),
        modifier =
            Modifier.fillMaxWidth()
                .clickable { onPick(info) }
                .padding(vertical = 12.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
    HorizontalDivider(thickness = 0.5.dp, color = EColors.line)
}
