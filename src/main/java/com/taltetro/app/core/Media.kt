package com.taltetro.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/** Local copies of picked media for upload, and the secret-chat media download. */
object Media {
    private const val MAX_SIDE = 1280

    /** The picked image as a JPEG in the cache, its longer side at most [MAX_SIDE] px. */
    suspend fun compressImage(ctx: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val src = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            ?: throw RuntimeException(L10n.tr("图片解码失败", "Failed to decode image"))
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(src.width, src.height))
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true) else src
        File(ctx.cacheDir, "img_${System.currentTimeMillis()}.jpg").also { f ->
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }
    }

    /** A byte copy in the cache, named `<prefix>_<time>.<ext>` with the extension of its type. */
    suspend fun copyToCache(ctx: Context, uri: Uri, prefix: String): File = withContext(Dispatchers.IO) {
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(ctx.contentResolver.getType(uri))
            ?: uri.lastPathSegment?.substringAfterLast('.', "")?.ifEmpty { null } ?: "bin"
        File(ctx.cacheDir, "${prefix}_${System.currentTimeMillis()}.$ext").also { f ->
            ctx.contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
        }
    }

    suspend fun downloadAndDecryptSecret(ctx: Context, env: JSONObject): ByteArray =
        withContext(Dispatchers.IO) { fetchSecretBytes(env) }

    suspend fun decryptSecretImageBitmap(ctx: Context, env: JSONObject): Bitmap =
        com.taltetro.app.core.decryptSecretImageBitmap(ctx, env)
}
