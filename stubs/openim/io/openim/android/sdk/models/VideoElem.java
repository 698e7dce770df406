// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** Video content (104); duration in seconds. */
public class VideoElem {
    public String videoPath;
    public String videoUUID;
    public String videoUrl;
    public String videoType;
    public long videoSize;
    public long duration;
    public String snapshotPath;
    public String snapshotUUID;
    public long snapshotSize;
    public String snapshotUrl;
    public int snapshotWidth;
    public int snapshotHeight;
}
