// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.listener;

/** The result of one SDK call: exactly one of the two methods is called, on an SDK thread. */
public interface OnBase<T> {
    default void onError(int code, String error) {}

    default void onSuccess(T data) {}
}
