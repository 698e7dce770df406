/*
 * Sets up the application process. In onCreate it initializes localization, the crash handler, the
 * IM layer and notifications, in that order. It then starts a background coroutine that passes
 * every new IM message to maybeNotify. maybeNotify filters each message by sender, content type
 * and AppState's foreground flag, then posts either a message notification or an incoming-call
 * notification. The crash-log task and the message collector share one supervised scope on the
 * Default dispatcher.
 */
package com.taltetro.app

import coil.ImageLoader
import coil.ImageLoaderFactory

import com.taltetro.app.core.AppState
import com.taltetro.app.core.L10n
import com.taltetro.app.core.Notify
import com.taltetro.app.data.Net
import com.taltetro.app.im.IM

import android.app.Application

import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Application entry point. Wires the IM layer and incoming message
 * notifications.
 */
class TaltetroApp : Application(), ImageLoaderFactory {

    /**
     * With SupervisorJob, a failure in one launched coroutine does not cancel the others in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        L10n.init(this)
        installCrashReporter()
        IM.init(this)
        Notify.init(this)
        // The collector runs on the Default dispatcher for as long as the scope is active.
        scope.launch {
            IM.newMessages.collect { msg -> maybeNotify(msg) }
        }
    }

    /**
     * Local crash reporting: every uncaught exception is written to
     * filesDir/last_crash.txt before the previously installed handler runs.
     */
    private fun installCrashReporter() {
        val crashFile = java.io.File(filesDir, "last_crash.txt")
        scope.launch {
            com.taltetro.app.debug.writeCrashLog(crashFile, this@TaltetroApp)
        }
        // The previous handler is captured before it is replaced, so it still runs after the crash
        // file is written.
        val existing = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                // Each crash overwrites the file, so only the latest one is kept. The file holds
                // the current user ID, a "---" separator, the exception and its stack trace. Write
                // errors are swallowed so they cannot hide the original exception.
                crashFile.writeText("${AppState.myUserID}\n---\n$ex\n${android.util.Log.getStackTraceString(ex)}")
            } catch (_: Throwable) { /* ignore */ }
            existing?.uncaughtException(thread, ex)
        }
    }

    private fun maybeNotify(msg: Message) {
        val myId = AppState.myUserID
        // skip messages we sent ourselves
        if (msg.sendID == myId) return
        // custom messages carry JSON payloads (secret messages, call signals)
        if (msg.contentType == 110) {
            // If the custom data is null or not valid JSON, the message is dropped without a
            // notification.
            val payload = runCatching { JSONObject(msg.customElem?.data ?: "") }.getOrNull() ?: return
            if (payload.optString("taltetroType") == "secret") {
                // While the app is in the foreground, a secret message produces nothing. The
                // branch always returns, so secret payloads never reach the call handling below.
                if (!AppState.inForeground) {
                    // only announce a secret message, never show its body
                    msg.sendID?.let { sid ->
                        Notify.showMessage(
                            this, sid,
                            msg.senderNickname ?: L10n.tr("新消息", "New message"),
                            L10n.tr("[密聊消息]", "[Secret message]")
                        )
                    }
                }
                return
            }
            if (AppState.inForeground) return
            // optString returns "" for a missing key, so the second key is read only when the
            // first is absent or empty.
            val signal = payload.optString("taltetroSignal").ifEmpty {
                payload.optString("klyroSignal")   // fallback signal key
            }
            // Example: a payload of {"taltetroSignal":"invite","callType":"video"} arriving in the
            // background shows a video incoming-call notification. Any other signal value is
            // ignored.
            if (signal == "invite") {
                val name = msg.senderNickname ?: L10n.tr("有人", "Someone")
                Notify.showIncomingCall(this, name, payload.optString("callType") == "video")
            }
            return
        }
        // Content types other than those listed return without notifying.
        val text = when (msg.contentType) {
            101 -> msg.textElem?.content ?: ""
            102 -> L10n.tr("[图片]", "[Photo]")
            103 -> L10n.tr("[语音]", "[Voice]")
            104 -> L10n.tr("[视频]", "[Video]")
            105 -> L10n.tr("[文件]", "[File]")
            114 -> msg.quoteElem?.text ?: L10n.tr("[引用]", "[Quote]")
            else -> return
        }

        // Group messages are keyed by group ID and direct messages by sender ID. If both are
        // missing, no notification is posted.
        val conversationId = msg.groupID?.takeIf { it.isNotEmpty() } ?: msg.sendID ?: return
        // don't notify for the conversation currently being viewed
        if (AppState.inForeground && AppState.currentConversationID?.contains(conversationId) == true) return
        // Any foreground state stops the notification here, whether or not the conversation
        // matched above.
        if (AppState.inForeground) return
        Notify.showMessage(
            this,
            conversationId,
            msg.senderNickname ?: L10n.tr("新消息", "New message"),
            text,
        )
    }

    /**
     * Coil calls this because the Application implements ImageLoaderFactory.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(Net.client)   // shares the app's HTTP client
            .build()
}
