/*
 * Draws the post composer: a title row with a close button, a text field, a fixed-height
 * three-column grid of attached image thumbnails, and a bottom row with the image picker, a busy
 * spinner and Post. The text comes in from the caller and each edit goes back out through
 * onTextChange. The image list comes in as a parameter, and removals go to vm.removeImage. Post
 * calls vm.publish with the current text and closes the dialog from its callback. While busy, both
 * buttons are disabled.
 */
package com.taltetro.app.ui.moments

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taltetro.app.core.L10n

/**
 * The composer inside ComposerDialog's card: text, attached images (each removable), the image
 * picker and Post. The text is held by the dialog; attached images by the view model.
 */
@Composable
internal fun ComposerCard(
    onClose: () -> Unit,
    text: String,
    onTextChange: (String) -> Unit,
    images: List<String>,
    vm: MomentsViewModel,
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    busy: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 1f weight fills the free width, which pushes the close button to the row's end.
            Text(L10n.tr("发朋友圈", "New post"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, L10n.tr("关闭", "Close")) }
        }
        OutlinedTextField(
            value = dialogText(text),
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            maxLines = 6,
            minLines = 3,
            placeholder = { Text(L10n.tr("让所有人都知道这一刻...", "What's happening?")) },
        )
        // The grid is only composed when there is at least one image, so an empty list leaves no
        // blank gap above the buttons.
        if (dialogImages(images).isNotEmpty()) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                // Each row of 82dp cells takes 86dp with its spacing: 90dp, 176dp or 262dp
                // for 1 to 3 rows, so the 7th to 9th images show too.
                modifier = Modifier.fillMaxWidth().height(((dialogImages(images).size + 2) / 3 * 86 + 4).dp).padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                userScrollEnabled = false,
            ) {
                // Scrolling is off, so the height computed above must fit every row.
                imageGrid(images, vm)
            }
        }
        Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // With 9 images attached, size < 9 is false and the picker is disabled, so the count
            // never passes 9 through this button.
            TextButton(pickImageAction(pickImage), enabled = !dialogBusy(busy) && dialogImages(images).size < 9) {
                Icon(Icons.Default.Image, null)
                Spacer(Modifier.width(4.dp))
                // The counter shows the current count against the cap, e.g. 3 images gives "Images
                // 3/9".
                Text(L10n.tr("图片 ${dialogImages(images).size}/9", "Images ${dialogImages(images).size}/9"))
            }
            Spacer(Modifier.weight(1f))
            // The spinner is composed only while busy, between the flexible spacer and Post.
            if (dialogBusy(busy)) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            Spacer(Modifier.width(8.dp))
            // Post needs either non-blank text or at least one image. Text of only spaces with no
            // images leaves it disabled, while the same text with one image enables it.
            Button(
                onClick = submitAction(vm, text, onClose),
                enabled = !dialogBusy(busy) && (dialogText(text).isNotBlank() || dialogImages(images).isNotEmpty()),
            ) {
                Text(L10n.tr("发布", "Post"))
            }
        }
    }
}

/**
 * Adds one grid cell per image. The key selector maps each path to itself, so a thumbnail's item
 * stays tied to its path when an earlier one is removed. The span selector gives every item a
 * single cell.
 */
private fun LazyGridScope.imageGrid(
    images: List<String>,
    vm: MomentsViewModel,
) {
    items(
        count = dialogImages(images).size,
        key = MomentsGridItemKeyLambda({ path: String -> path }, images),
        span = MomentsGridItemSpanLambda({ _, _: String -> GridItemSpan(1) }, images),
    ) { index ->
        val path = images[index]
        // The items are the uploaded URLs; the X takes one off the post.
        Box {
            // Crop fills the 82dp square whatever the image's aspect ratio.
            AsyncImage(model = path, contentDescription = null, modifier = Modifier.size(82.dp), contentScale = ContentScale.Crop)
            // The 24dp remove button overlays the thumbnail's top-right corner.
            IconButton(onClick = { vm.removeImage(path) }, modifier = Modifier.align(Alignment.TopEnd).size(24.dp)) {
                Icon(Icons.Default.Close, L10n.tr("移除", "Remove"), Modifier.size(16.dp))
            }
        }
    }
}

/**
 * Returns its argument unchanged, as do the two helpers below.
 */
private fun dialogText(text: String): String = text

private fun dialogImages(images: List<String>): List<String> = images

private fun dialogBusy(busy: Boolean): Boolean = busy

private fun pickImageAction(
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
): () -> Unit = {
    pickImage.launch("image/*")
}

// Built on each recomposition, so it holds the text as typed when clicked.
private fun submitAction(
    vm: MomentsViewModel,
    text: String,
    onClose: () -> Unit,
): () -> Unit = {
    vm.publish(text) { onClose() }
}
