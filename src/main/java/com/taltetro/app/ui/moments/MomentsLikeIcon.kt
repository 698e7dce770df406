/*
 * Produces the like icon slot: a filled heart tinted with the danger colour when liked, otherwise
 * an outlined heart in the soft ink colour, always 20 dp with a localized description.
 */
package com.taltetro.app.ui.moments

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

internal fun MomentsLikeIcon(liked: Boolean): @Composable () -> Unit = {
    Icon(
        imageVector = if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = L10n.tr("点赞", "Like"),
        modifier = Modifier.size(20.dp),
        tint = if (liked) EColors.danger else EColors.inkSoft
    )
}
