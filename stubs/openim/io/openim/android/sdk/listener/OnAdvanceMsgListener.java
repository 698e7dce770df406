// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.C2CReadReceiptInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.RevokedInfo;

import java.util.List;

/** Incoming messages, revokes and one-to-one read receipts. */
public interface OnAdvanceMsgListener {
    default void onRecvNewMessage(Message message) {}

    default void onNewRecvMessageRevoked(RevokedInfo messageRevoked) {}

    default void onRecvC2CReadReceipt(List<C2CReadReceiptInfo> readReceiptInfoList) {}
}
