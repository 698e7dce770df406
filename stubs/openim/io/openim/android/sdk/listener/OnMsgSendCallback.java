// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.Message;

/** The result of sendMessage; onProgress reports upload progress in percent. */
public interface OnMsgSendCallback {
    default void onError(int code, String error) {}

    default void onSuccess(Message data) {}

    default void onProgress(long progress) {}
}
