/*
 * Builds the per-index cell content for a post's image grid: each cell looks up its URL by index
 * and shows it as a cropped, 106 dp tall image with 8 dp rounded corners that opens the URL when
 * clicked.
 */
package com.taltetro.app.ui.moments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.taltetro.app.core.L10n

internal fun MomentsGridItemContent(
    items: List<String>,
    onOpenImage: (String) -> Unit
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val url = items.get(index)
    val rememberedOnOpenImage = remember(onOpenImage, url) {
        // Kept with remember keyed on the callback and URL, so recompositions reuse one handler
        // object and get a new one only when either key changes.
        MomentsOpenImageAction(onOpenImage, url)
    }
    AsyncImage(
        model = url,
        contentDescription = L10n.tr("图片", "Photo"),
        modifier = Modifier
            .height(106.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = rememberedOnOpenImage),
        contentScale = ContentScale.Crop
    )
}
