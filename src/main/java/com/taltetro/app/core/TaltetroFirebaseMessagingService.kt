/*
 * Handles Firebase Cloud Messaging callbacks: rotated tokens are passed to FcmPush, and incoming
 * messages become a local notification through Notify, but only while the app is in the
 * background.
 */
package com.taltetro.app.core

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM token rotation + background message delivery shown via [Notify]. */
class TaltetroFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmPush.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // In the foreground no system notification is shown for the message.
        if (AppState.inForeground) return
        val title = message.notification?.title ?: message.data["title"]
            ?: message.data["senderNickname"] ?: "TalteTro"
        // The notification payload wins over data keys; with no payload and only data "content"
        // set, that text becomes the body.
        val body = message.notification?.body ?: message.data["desc"]
            ?: message.data["content"] ?: message.data["body"]
            ?: L10n.tr("你有一条新消息", "You have a new message")
        val conversationID =
            message.data["conversationID"] ?: message.data["sendID"] ?: message.data["groupID"] ?: "fcm"
        Notify.showMessage(applicationContext, conversationID, title, body)
    }
}
