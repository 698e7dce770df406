package com.taltetro.app.ui.moments

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taltetro.app.core.L10n
import com.taltetro.app.core.Media
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.data.BridgeApi.MomentPost
import com.taltetro.app.im.IM
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the Moments feed.
 *
 * Loads the moments feed through [BridgeApi], provides posting (with up to
 * 9 images uploaded through IM first), like / comment / delete, and
 * exposes busy and toast state. Images are uploaded BEFORE the post is
 * created so the uploaded URLs are submitted in the `images` field.
 */
class MomentsViewModel(
    private val myUserID: String,
    private val imToken: String,
) : ViewModel() {
    private val bridge = BridgeApi()

    private val _posts = MutableStateFlow<List<MomentPost>>(emptyList())
    val posts: StateFlow<List<MomentPost>> = _posts

    private val _uploadedImages = MutableStateFlow<List<String>>(emptyList())
    /** Image URLs attached to the next post (after upload). */
    val uploadedImages: StateFlow<List<String>> = _uploadedImages
    /** Uploads started and not yet finished; they count toward the limit of nine. */
    private var uploading = 0

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            runCatching { bridge.momentsFeed(imToken = imToken, myUserID = myUserID) }
                .onSuccess { _posts.value = it }
                .onFailure { _toast.value = it.message }
        }
    }

    /** Upload one picked image and add it to the pending attachment list. */
    fun attachImage(ctx: Context, uri: Uri) {
        // Nine attachments at most, running uploads counted; further picks return without a toast.
        if (_uploadedImages.value.size + uploading >= 9) return
        uploading++
        viewModelScope.launch {
            _busy.value = true
            runCatching {
                // Copy to cache, then upload through IM; the result is the image URL.
                val file = Media.copyToCache(ctx, uri, "moment")
                // The millisecond prefix makes two uploads of the same file get different names
                // unless they start in the same millisecond.
                IM.uploadFile(file.absolutePath, "moment_${System.currentTimeMillis()}_${file.name}")
            }.onSuccess { url ->
                _uploadedImages.value = _uploadedImages.value + url
            }.onFailure { e ->
                _toast.value = L10n.tr("上传失败: ${e.message}", "Upload failed: ${e.message}")
            }
            // Runs after either outcome, so the count and busy drop on success and on failure.
            uploading--
            _busy.value = false
        }
    }

    fun removeImage(url: String) {
        _uploadedImages.value = _uploadedImages.value - url
    }

    /** Publish a new post with the given text and any attached (uploaded) image URLs. */
    fun publish(content: String, onDone: () -> Unit) {
        // The attachment list is read here, before the coroutine starts, and that snapshot is what
        // gets sent.
        val images = _uploadedImages.value
        // Text or at least one image is enough; with images only, content is sent as an empty
        // string after trimming.
        if (content.isBlank() && images.isEmpty()) return
        viewModelScope.launch {
            _busy.value = true
            runCatching {
                bridge.momentsCreate(
                    imToken = imToken,
                    myUserID = myUserID,
                    content = content.trim(),
                    images = images,
                )
            }.onSuccess {
                // Attachments are cleared only on success, so a failed publish keeps them for
                // another try.
                _uploadedImages.value = emptyList()
                // refresh launches its own coroutine, so onDone runs without waiting for the new
                // feed.
                refresh()
                onDone()
            }.onFailure { _toast.value = it.message }
            _busy.value = false
        }
    }

    fun like(post: MomentPost) {
        viewModelScope.launch {
            // The returned post replaces its match by id and order is kept; if no post matches,
            // the list is unchanged.
            runCatching { bridge.momentsLike(imToken, myUserID, post.id) }
                .onSuccess { updated ->
                    _posts.value = _posts.value.map { if (it.id == updated.id) updated else it }
                }
                .onFailure { _toast.value = it.message }
        }
    }

    fun comment(post: MomentPost, text: String) {
        if (text.isBlank()) return
        viewModelScope.launch {
            runCatching { bridge.momentsComment(imToken, myUserID, post.id, text.trim()) }
                .onSuccess { updated ->
                    _posts.value = _posts.value.map { if (it.id == updated.id) updated else it }
                }
                .onFailure { _toast.value = it.message }
        }
    }

    fun delete(post: MomentPost) {
        viewModelScope.launch {
            runCatching { bridge.momentsDelete(imToken, myUserID, post.id) }
                .onSuccess {
                    // Removed locally by id instead of reloading the feed.
                    _posts.value = _posts.value.filter { it.id != post.id }
                }
                .onFailure { _toast.value = it.message }
        }
    }

    fun isMine(post: MomentPost): Boolean = post.userID == myUserID
    fun likedByMe(post: MomentPost): Boolean = post.likes.any { it.userID == myUserID }

    fun clearToast() { _toast.value = null }
}
