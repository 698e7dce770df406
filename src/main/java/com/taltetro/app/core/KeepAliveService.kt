/*
 * Runs a foreground service that keeps the IM connection alive by holding an ongoing
 * minimum-priority notification and, on every start command, restoring the stored session off the
 * main thread. onCreate registers the notification channel on Android O and later. onStartCommand
 * promotes the service to foreground, then launches a coroutine that logs in to IM, records the
 * user ID, binds calls and registers push, in that order. onDestroy cancels that coroutine scope,
 * and callers use the companion's start and stop rather than raw intents.
 */
package com.taltetro.app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.taltetro.app.R
import com.taltetro.app.call.CallManager
import com.taltetro.app.im.ConnState
import com.taltetro.app.im.IM
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class KeepAliveService : Service() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later start commands can
     * still launch reconnect attempts until onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the mandatory foreground notification as unobtrusive as the
            // system allows.
            val ch = NotificationChannel(CHANNEL, L10n.tr("连接保持", "Keep-alive"), NotificationManager.IMPORTANCE_MIN).apply {
                description = L10n.tr(
                    "保持消息实时送达（可在系统设置里隐藏此通知）",
                    "Keeps messages delivered in real time (you can hide this notification in system settings)",
                )
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(ch)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes before any asynchronous work because a service started with
        // startForegroundService must enter the foreground promptly.
        startForeground(NOTIFY_ID, buildNotification())
        // Reconnect IM from the stored session when the socket is not already up or connecting.
        scope.launch {
            try {
                val state = IM.connState.value
                // Repeated starts skip login while a connection is up or in progress; a kicked or
                // expired session is not logged back in (Root logs it out).
                if (state == ConnState.CONNECTED || state == ConnState.CONNECTING ||
                    state == ConnState.KickedOffline || state == ConnState.TokenExpired) return@launch
                val session = Session(applicationContext)
                // Without a stored session there is nothing to reconnect, so the service simply
                // stays in the foreground.
                val u = session.load() ?: return@launch
                // If login throws, the catch below skips setting the user ID, binding calls and
                // registering push.
                IM.login(u.userID, u.imToken)
                AppState.myUserID = u.userID
                CallManager.bind(applicationContext, u.userID, u.imToken)
                FcmPush.register(applicationContext, u.userID, u.imToken)
            } catch (_: Throwable) {}
        }
        // START_STICKY lets the system recreate the service after it is killed; onStartCommand
        // then runs again, possibly with a null intent, which this code never reads.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // With no launch intent, pi stays null and the notification has no tap action.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val pi = launch?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_taltetro)
            .setContentTitle("TalteTro")
            .setContentText(L10n.tr("消息服务运行中", "Message service running"))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    companion object {
        private const val CHANNEL = "keepalive"
        /**
         * A fixed ID means repeated startForeground calls replace the same notification rather
         * than stacking new ones.
         */
        private const val NOTIFY_ID = 9100

        /** 失败吞掉，保活不能反过来把 App 弄崩。 */
        fun start(ctx: Context) {
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, KeepAliveService::class.java))
            } catch (_: Throwable) {}
        }

        fun stop(ctx: Context) {
            try {
                ctx.stopService(Intent(ctx, KeepAliveService::class.java))
            } catch (_: Throwable) {}
        }
    }
}
