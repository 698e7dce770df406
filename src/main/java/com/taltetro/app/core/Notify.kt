/*
 * Builds and posts message and incoming-call notifications on two high-importance channels; a tap
 * opens the app's launch activity. init must create the channels first, because a notification
 * posted to a channel that does not exist is not shown on Android 8 and later. Both show methods
 * build through NotificationCompat and hand off to post.
 */
package com.taltetro.app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.taltetro.app.R

/** Message and incoming-call notifications; a tap opens the app. */
object Notify {
    /** ProfileScreen opens this channel's system settings by its id. */
    private const val CH_MESSAGES = "messages"
    private const val CH_CALLS = "calls"
    /**
     * Each incoming-call notification uses this one ID, so a newer call replaces the older one
     * instead of stacking.
     */
    private const val CALL_ID = 9200

    /**
     * Creating a channel that already exists only updates its name, so calling this on every start
     * keeps the importance the user chose.
     */
    fun init(ctx: Context) {
        val nm = NotificationManagerCompat.from(ctx)
        nm.createNotificationChannel(NotificationChannel(CH_MESSAGES, L10n.tr("消息", "Messages"), NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_CALLS, L10n.tr("来电", "Calls"), NotificationManager.IMPORTANCE_HIGH))
    }

    /** One notification per conversation: a newer message replaces the older one. */
    fun showMessage(ctx: Context, conversationID: String, title: String, body: String) {
        post(ctx, conversationID.hashCode(), NotificationCompat.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_taltetro)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx))
            .build())
    }

    fun showIncomingCall(ctx: Context, callerName: String, isVideo: Boolean) {
        post(ctx, CALL_ID, NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_taltetro)
            .setContentTitle(callerName)
            .setContentText(if (isVideo) L10n.tr("邀请你视频通话", "Video call") else L10n.tr("邀请你语音通话", "Voice call"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx))
            .build())
    }

    // Without the notification permission the system drops the notification; that is not an error.
    private fun post(ctx: Context, id: Int, n: Notification) {
        try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) {}
    }

    /**
     * Null when the package has no launch intent; the notification then simply has no tap action.
     */
    private fun openApp(ctx: Context): PendingIntent? =
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
            // PendingIntent holding the latest launch intent; FLAG_IMMUTABLE is required from
            // Android 12.
            PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
}
