package com.taltetro.app.core

import android.net.Uri

/** A link the app was opened with. */
sealed class DeepLink {
    /** Group invite link `${Config.WEB_ORIGIN}/?join=<code>`. */
    data class Join(val code: String) : DeepLink()
    /** Add-user link `${Config.WEB_ORIGIN}/?adduser=<userID>` (the profile QR code). */
    data class AddUser(val userID: String) : DeepLink()
}

/** Links from MainActivity's intents wait here until Root is logged in and shows them. */
object DeepLinks {
    @Volatile var pending: DeepLink? = null

    fun consume(): DeepLink? = pending.also { pending = null }

    /** Null for a link that is neither an invite nor an add-user link. */
    fun parse(uri: Uri?): DeepLink? {
        if (uri == null || !uri.isHierarchical) return null
        uri.getQueryParameter("join")?.takeIf { it.isNotBlank() }?.let { return DeepLink.Join(it) }
        return uri.getQueryParameter("adduser")?.takeIf { it.isNotBlank() }?.let { DeepLink.AddUser(it) }
    }
}
