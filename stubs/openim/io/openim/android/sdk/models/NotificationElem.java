// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** Notification content (e.g. 2101 revoked: detail is the RevokedInfo JSON). */
public class NotificationElem {
    public String detail;
}
