// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** Push text for offline receivers. */
public class OfflinePushInfo {
    public String title;
    public String desc;
    public String ex;
    public String iOSPushSound;
    public boolean iOSBadgeCount;
}
