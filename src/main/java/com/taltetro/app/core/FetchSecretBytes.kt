/*
 * Downloads the envelope's url with a blocking OkHttp call, reads the whole body into memory and
 * decrypts it with the envelope's key and iv; a non-2xx response throws.
 */
package com.taltetro.app.core

import com.taltetro.app.data.Net
import com.taltetro.app.im.E2E
import okhttp3.Request
import org.json.JSONObject

/** Download + decrypt an E2E-encrypted blob from the server (no local cache). */
internal fun fetchSecretBytes(env: JSONObject): ByteArray {
    val url = env.getString("url")
    return Net.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
        if (!r.isSuccessful) throw RuntimeException(L10n.tr("下载失败 ${r.code}", "Download failed ${r.code}"))
        val blob = r.body!!.bytes()
        E2E.decryptBlob(blob, env.getString("key"), env.getString("iv"))
    }
}
