// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** Picture content (102): the local path and the uploaded pictures. */
public class PictureElem {
    public String sourcePath;
    public PictureInfo sourcePicture;
    public PictureInfo bigPicture;
    public PictureInfo snapshotPicture;
}
