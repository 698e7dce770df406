// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** A chat message. contentType: 101 text, 102 picture, 103 sound, 104 video, 105 file, 110 custom, 114 quote, 2101 revoked; status: 1 sending, 2 sent, 3 failed; times in ms. */
public class Message {
    public String clientMsgID;
    public String serverMsgID;
    public long createTime;
    public long sendTime;
    public int sessionType;
    public String sendID;
    public String recvID;
    public int msgFrom;
    public int contentType;
    public int senderPlatformID;
    public String senderNickname;
    public String senderFaceUrl;
    public String groupID;
    public long seq;
    public boolean isRead;
    public int status;
    public String ex;
    public TextElem textElem;
    public PictureElem pictureElem;
    public SoundElem soundElem;
    public VideoElem videoElem;
    public FileElem fileElem;
    public CustomElem customElem;
    public QuoteElem quoteElem;
    public NotificationElem notificationElem;
}
