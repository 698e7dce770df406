package com.taltetro.app.core

import android.content.Context
import com.taltetro.app.data.Net
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/** Download a remote media URL to app cache; returns the cached file. */
internal fun downloadMediaFile(url: String, ctx: Context): File {
    // A negative hash's leading '-' becomes '0', so -42 gives "dl_042". The extension comes from
    // the last path segment without the query; a segment without one gets "bin".
    val name = "dl_" + url.hashCode().toString().replace('-', '0') +
        "." + url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").take(4).ifEmpty { "bin" }
    val out = File(ctx.cacheDir, name)
    // A zero-length file counts as not cached and is downloaded again.
    if (out.exists() && out.length() > 0) return out
    Net.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
        if (!r.isSuccessful) throw RuntimeException(L10n.tr("下载失败 ${r.code}", "Download failed ${r.code}"))
        // A copy cut off partway is deleted, so the next call downloads the clip again.
        runCatching { FileOutputStream(out).use { r.body!!.byteStream().copyTo(it) } }.onFailure { out.delete(); throw it }
    }
    return out
}
