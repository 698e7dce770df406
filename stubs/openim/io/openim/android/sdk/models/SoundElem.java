// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** Voice content (103); duration in seconds. */
public class SoundElem {
    public String uuid;
    public String soundPath;
    public String sourceUrl;
    public long dataSize;
    public long duration;
}
