package com.taltetro.app.ui.moments

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.taltetro.app.core.L10n

@Composable
internal fun ComposerDialog(
    vm: MomentsViewModel,
    onClose: () -> Unit,
) {
    // Text lives only in this composition and is lost on close. Draft images are kept in the view
    // model.
    val text = remember { mutableStateOf("") }
    val images by vm.draftImages.collectAsState()
    val busy by vm.busy.collectAsState()
    // A cancelled pick delivers null, and the nine-image cap is checked again when the result
    // arrives.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && images.size < 9) {
            vm.addImage(uri)
        }
    }
    // A back press or an outside tap calls onClose, the same as the close button.
    Dialog(onDismissRequest = onClose) {
        Card {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L10n.tr("发朋友圈", "New post"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, L10n.tr("关闭", "Close")) }
                }
                OutlinedTextField(
                    value = dialogText(text),
                    onValueChange = textChangeHandler(text),
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 6,
                    minLines = 3,
                    placeholder = { Text(L10n.tr("让所有人都知道这一刻...", "What's happening?")) },
                )
                if (dialogImages(images).isNotEmpty()) {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxWidth().height(if (dialogImages(images).size <= 3) 90.dp else 184.dp).padding(top = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        userScrollEnabled = false,
                    ) {
                        imageGrid(images, vm)
                    }
                }
                Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Picking is blocked while a post is in flight or once nine images are
                    // attached.
                    TextButton(pickImageAction(pickImage), enabled = !dialogBusy(busy) && dialogImages(images).size < 9) {
                        Icon(Icons.Default.Image, null)
                        Spacer(Modifier.width(4.dp))
                        Text(L10n.tr("图片 ${dialogImages(images).size}/9", "Images ${dialogImages(images).size}/9"))
                    }
                    Spacer(Modifier.weight(1f))
                    if (dialogBusy(busy)) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = submitAction(vm, text, onClose),
                        enabled = !dialogBusy(busy) && (dialogText(text).isNotBlank() || dialogImages(images).isNotEmpty()),
                    ) {
                        Text(L10n.tr("发布", "Post"))
                    }
                }
            }
        }
    }
}

private fun LazyGridScope.imageGrid(
    images: List<String>,
    vm: MomentsViewModel,
) {
    // Paths double as item keys, so they must be distinct; a lazy grid rejects duplicate keys.
    items(dialogImages(images), key = { path -> path }) { path ->
        AsyncImage(model = vm.imageUrl(path), contentDescription = null, modifier = Modifier.size(82.dp), contentScale = ContentScale.Crop)
    }
}

private fun textChangeHandler(text: MutableState<String>): (String) -> Unit = { newValue ->
    text.value = newValue
}

/**
 * These pass-throughs return their argument unchanged.
 */
private fun dialogText(text: MutableState<String>): String = text.value

private fun dialogImages(images: List<String>): List<String> = images

private fun dialogBusy(busy: Boolean): Boolean = busy

private fun pickImageAction(
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
): () -> Unit = {
    pickImage.launch("image/*")
}

// Reads the text state at click time, not at composition time.
private fun submitAction(
    vm: MomentsViewModel,
    text: MutableState<String>,
    onClose: () -> Unit,
): () -> Unit = {
    val value = text.value
    vm.post(value) { onClose() }
}
