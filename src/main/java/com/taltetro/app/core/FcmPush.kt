package com.taltetro.app.core

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.taltetro.app.im.IM
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Reports this device's FCM token to IM, so messages reach it as pushes while the app is closed. */
object FcmPush {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** IM keeps a token this long unless a newer one replaces it. */
    private const val TOKEN_TTL_MS = 30L * 24 * 3600 * 1000

    /** Called after login with the account IM is logged in as. */
    fun register(ctx: Context, userID: String, imToken: String) {
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { onNewToken(ctx, it) }
        } catch (_: Throwable) {
            // Firebase is not set up in this build (no default app): the app works without push.
        }
    }

    /** A failed report (e.g. not logged in yet) is dropped; the next login registers again. */
    fun onNewToken(ctx: Context, token: String) {
        scope.launch { runCatching { IM.updateFcmToken(token, System.currentTimeMillis() + TOKEN_TTL_MS) } }
    }
}
