/*
 * Shows the moments feed and the dialogs it opens. MomentsScreen collects the view model's posts
 * and toast flows, shows each toast as an Android Toast, and fills a padded LazyColumn through
 * MomentsListBuilder. Three remembered values drive the dialogs drawn after the Scaffold: a
 * composer flag, the post awaiting a comment, and the image URL being previewed. Each dialog opens
 * when its value is true or non-null, and every close path sets it back. PostCard draws one post
 * from the values and callbacks it is given, while ComposerDialog and CommentDialog keep their own
 * draft text.
 */
package com.taltetro.app.ui.moments

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.theme.EColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MomentsScreen(vm: MomentsViewModel) {
    val context = LocalContext.current
    // Kept as a State object, not a delegated value, because the State itself is handed to
    // MomentsListBuilder.
    val posts = vm.posts.collectAsState()
    val toast by vm.toast.collectAsState()
    // Each value is one remembered MutableState reached two ways: the holder goes to the FAB
    // action or the list builder, and the delegated var is used by the dialogs below, so a write
    // through either is seen by both.
    val composerOpenState = remember { mutableStateOf(false) }
    var composerOpen by composerOpenState
    val previewImageState = remember { mutableStateOf<String?>(null) }
    var previewImage by previewImageState
    val commentForState = remember { mutableStateOf<BridgeApi.MomentPost?>(null) }
    var commentFor by commentForState

    // The effect runs again each time the toast value changes; a null value shows nothing, and
    // clearToast is called after every message shown.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.clearToast()
        }
    }

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(
                onClick = openComposerAction(composerOpenState),
                containerColor = EColors.brand,
            ) { AddIcon() }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(EColors.bg),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = MomentsListBuilder(posts, vm, commentForState, previewImageState),
        )
    }

    // ComposerDialog stays in composition only while the flag is true, so the draft text
    // remembered inside it starts empty on every opening.
    if (composerOpen) {
        ComposerDialog(
            vm = vm,
            onClose = { composerOpen = false },
        )
    }

    // The lambda captures the selected post. Sending passes the text to vm.comment and then clears
    // commentFor, which removes the dialog and discards its draft.
    commentFor?.let { post ->
        CommentDialog(
            onSend = {
                vm.comment(post, it)
                commentFor = null
            },
            onClose = { commentFor = null },
        )
    }

    // Dismissing sets previewImage back to null, which closes the dialog; the image spans the
    // dialog's width.
    previewImage?.let { url ->
        Dialog(onDismissRequest = { previewImage = null }) {
            AsyncImage(
                model = url,
                contentDescription = L10n.tr("图片预览", "Image preview"),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Keeps no state of its own: the caller works out isMine and liked, and every action is passed
 * back through the callbacks.
 */
@Composable
internal fun PostCard(
    post: BridgeApi.MomentPost,
    isMine: Boolean,
    liked: Boolean,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onMore: () -> Unit,
    onOpenImage: (String) -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(post.nickname, post.faceURL, 38.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(post.nickname, style = MaterialTheme.typography.titleMedium)
                    // Date reads createdAt as epoch milliseconds, and the pattern shows month,
                    // day, hour and minute with no year. A new formatter is built on each
                    // recomposition.
                    Text(
                        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(post.createdAt)),
                        color = EColors.inkSoft,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The delete action only appears on my own posts.
                if (isMine) IconButton(onClick = onMore) { DeleteIcon() }
            }

            // Content that is empty or only whitespace is skipped, so a post with only images gets
            // no empty text line.
            if (post.content.isNotBlank()) {
                Text(
                    post.content,
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            if (post.images.isNotEmpty()) {
                // A lazy grid inside the LazyColumn needs a bounded height, so it gets a fixed one
                // and its own scrolling is off. Columns are min(count, 3): 2 images give 2
                // columns, 5 give 3. Each row of 106dp cells takes 110dp with its spacing, plus
                // the 8dp top padding less one spacing: 114dp, 224dp or 334dp for 1 to 3 rows.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(minOf(post.images.size, 3)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(((post.images.size + 2) / 3 * 110 + 4).dp)
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    userScrollEnabled = false,
                    content = MomentsPostImageGrid(post, onOpenImage),
                )
            }

            // Both counts are list sizes, and liked only chooses how LikeIcon is drawn; the like
            // toggle itself happens in onLike.
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onLike) {
                    LikeIcon(liked)
                }
                Text("${post.likes.size}", color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(16.dp))
                IconButton(onClick = onComment) { CommentIcon() }
                Text("${post.comments.size}", color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
            }

            // Each like becomes text through MomentsLikeNickname, and the names are joined with
            // the ideographic comma. The whole line is left out when there are no likes.
            if (post.likes.isNotEmpty()) {
                Text(
                    "❤ ${post.likes.joinToString("、", transform = MomentsLikeNickname)}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = EColors.inkSoft,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Every comment is drawn inline as nickname, a full-width colon, then the text, with
            // no cap on the count, so a long thread makes the card taller.
            post.comments.forEach { comment ->
                Text(
                    "${comment.nickname}：${comment.text}",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * The draft text is local, while the attached images and the busy flag come from the view model's
 * flows. The picker uses GetContent: a cancelled pick returns a null URI and is ignored, and a
 * chosen one goes to vm.attachImage together with the context.
 */
@Composable
private fun ComposerDialog(vm: MomentsViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val images by vm.uploadedImages.collectAsState()
    val busy by vm.busy.collectAsState()
    var text by remember { mutableStateOf("") }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { vm.attachImage(context, it) }
    }

    Dialog(onDismissRequest = onClose) {
        Card {
            ComposerCard(
                onClose = onClose,
                text = text,
                onTextChange = { text = it },
                images = images,
                vm = vm,
                pickImage = pickImage,
                busy = busy,
            )
        }
    }
}

/**
 * The draft text lives only while the dialog is shown, so it is empty each time the dialog opens.
 * onSend gets the current text exactly as typed, with no trimming or blank check here.
 */
@Composable
private fun CommentDialog(onSend: (String) -> Unit, onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) {
        Card {
            CommentCard(
                text = text,
                onTextChange = { text = it },
                onClose = onClose,
                onSend = onSend,
            )
        }
    }
}
