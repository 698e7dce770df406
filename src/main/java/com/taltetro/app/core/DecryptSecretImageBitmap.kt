/*
 * Decodes the decrypted secret bytes from Media into a Bitmap and throws a localized error when
 * they are not a decodable image.
 */
package com.taltetro.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject

internal suspend fun decryptSecretImageBitmap(ctx: Context, env: JSONObject): Bitmap {
    val bytes = Media.downloadAndDecryptSecret(ctx, env)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw RuntimeException(L10n.tr("图片解码失败", "Failed to decode image"))
}
