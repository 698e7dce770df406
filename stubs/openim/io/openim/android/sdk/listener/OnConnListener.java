// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.listener;

/** Connection events of the logged-in session. */
public interface OnConnListener {
    default void onConnecting() {}

    default void onConnectSuccess() {}

    default void onConnectFailed(int code, String msg) {}

    /** Another login of the same user ended this session. */
    default void onKickedOffline() {}

    default void onUserTokenExpired() {}

    default void onUserTokenInvalid(String errMsg) {}
}
