package com.taltetro.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taltetro.app.ui.theme.EColors

/** Round avatar: the picture at [url], over the name's first letter that shows until it loads or without one. */
@Composable
fun Avatar(name: String?, url: String?, size: Dp, modifier: Modifier = Modifier) {
    Box(modifier.size(size).clip(CircleShape).background(EColors.brandLight), contentAlignment = Alignment.Center) {
        Text(name?.trim()?.take(1)?.uppercase()?.ifEmpty { null } ?: "?", color = EColors.brand, fontSize = (size.value * 0.42f).sp)
        if (!url.isNullOrBlank()) {
            AsyncImage(model = url, contentDescription = name, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        }
    }
}
