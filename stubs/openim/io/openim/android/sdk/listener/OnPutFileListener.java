// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.listener;

/** Upload progress of uploadFile. */
public interface OnPutFileListener {
    default void open(long size) {}

    default void part(long partSize, long uploaded, long size) {}

    default void complete(long size, String url, int type) {}
}
