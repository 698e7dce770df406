// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** File content (105). */
public class FileElem {
    public String filePath;
    public String uuid;
    public String sourceUrl;
    public String fileName;
    public long fileSize;
}
