/*
 * Shows the localized comments label, adding the count in full-width parentheses only when it is
 * above zero, so zero shows none.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n

internal class CommentCountLabel(
    private val commentCount: Int,
) {
    @Composable
    operator fun invoke() {
        Text(L10n.tr("评论", "Comments") + (if (commentCount > 0) "（$commentCount）" else ""))
    }
}
