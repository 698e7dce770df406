/*
 * Icons for the moments screen, each with a localized content description for screen readers.
 * Delete and Comment share a 20 dp size and the InkSoft tint, AddIcon is white at the default
 * size, and LikeIcon hands its drawing on.
 */
package com.taltetro.app.ui.moments

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/** On the brand-coloured compose button. */
@Composable
internal fun AddIcon() {
    Icon(Icons.Filled.Add, L10n.tr("发朋友圈", "New post"), tint = Color.White)
}

@Composable
internal fun DeleteIcon() {
    Icon(Icons.Filled.Delete, L10n.tr("删除", "Delete"), Modifier.size(20.dp), tint = EColors.InkSoft)
}

@Composable
internal fun LikeIcon(liked: Boolean) {
    // MomentsLikeIcon(liked) yields a function that the trailing () calls at once, drawing it in
    // this composition.
    MomentsLikeIcon(liked)()
}

@Composable
internal fun CommentIcon() {
    Icon(Icons.Filled.ChatBubbleOutline, L10n.tr("评论", "Comment"), Modifier.size(20.dp), tint = EColors.InkSoft)
}
