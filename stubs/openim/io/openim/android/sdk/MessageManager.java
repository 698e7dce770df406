// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk;

import android.graphics.BitmapFactory;

import io.openim.android.sdk.enums.ViewType;
import io.openim.android.sdk.listener.OnAdvanceMsgListener;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.FileElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;
import io.openim.android.sdk.models.PictureElem;
import io.openim.android.sdk.models.PictureInfo;
import io.openim.android.sdk.models.QuoteElem;
import io.openim.android.sdk.models.SearchResult;
import io.openim.android.sdk.models.SoundElem;
import io.openim.android.sdk.models.TextElem;
import io.openim.android.sdk.models.VideoElem;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.UUID;

/** Messages: factories, send (uploading media first), history, read, revoke, delete, search. */
public class MessageManager {
    OnAdvanceMsgListener listener = new OnAdvanceMsgListener() {};

    MessageManager() {}

    public void setAdvancedMsgListener(OnAdvanceMsgListener l) {
        listener = l;
    }

    /** A new local message of the content type, in the sending state. */
    private static Message create(int contentType) {
        Message m = new Message();
        m.clientMsgID = UUID.randomUUID().toString().replace("-", "");
        m.contentType = contentType;
        m.createTime = System.currentTimeMillis();
        m.sendTime = m.createTime;
        m.sendID = OpenIMClient.userID;
        m.msgFrom = 100;
        m.senderPlatformID = 2;
        m.status = 1;
        return m;
    }

    public Message createTextMessage(String text) {
        Message m = create(101);
        m.textElem = new TextElem();
        m.textElem.content = text;
        return m;
    }

    public Message createCustomMessage(String data, String extension, String description) {
        Message m = create(110);
        m.customElem = new CustomElem();
        m.customElem.data = data;
        m.customElem.extension = extension;
        m.customElem.description = description;
        return m;
    }

    public Message createImageMessageFromFullPath(String path) {
        Message m = create(102);
        m.pictureElem = new PictureElem();
        m.pictureElem.sourcePath = path;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        PictureInfo p = new PictureInfo();
        p.uuid = m.clientMsgID;
        p.type = o.outMimeType;
        p.size = new File(path).length();
        p.width = o.outWidth;
        p.height = o.outHeight;
        m.pictureElem.sourcePicture = p;
        return m;
    }

    public Message createSoundMessageFromFullPath(String path, long duration) {
        Message m = create(103);
        m.soundElem = new SoundElem();
        m.soundElem.uuid = m.clientMsgID;
        m.soundElem.soundPath = path;
        m.soundElem.dataSize = new File(path).length();
        m.soundElem.duration = duration;
        return m;
    }

    public Message createVideoMessageFromFullPath(String path, String type, long duration, String snapshotPath) {
        Message m = create(104);
        m.videoElem = new VideoElem();
        m.videoElem.videoPath = path;
        m.videoElem.videoUUID = m.clientMsgID;
        m.videoElem.videoType = type;
        m.videoElem.videoSize = new File(path).length();
        m.videoElem.duration = duration;
        m.videoElem.snapshotPath = snapshotPath;
        return m;
    }

    public Message createFileMessageFromFullPath(String path, String fileName) {
        Message m = create(105);
        m.fileElem = new FileElem();
        m.fileElem.filePath = path;
        m.fileElem.uuid = m.clientMsgID;
        m.fileElem.fileName = fileName;
        m.fileElem.fileSize = new File(path).length();
        return m;
    }

    /** A copy of the message's content, to be sent as a new message. */
    public Message createForwardMessage(Message msg) {
        Message m = create(msg.contentType);
        JSONObject src = Json.write(msg);
        for (String k : new String[]{"textElem", "pictureElem", "soundElem", "videoElem", "fileElem", "customElem", "quoteElem", "ex"}) {
            if (src.has(k)) Json.fill(m, Json.obj(k, src.opt(k)));
        }
        return m;
    }

    public Message createQuoteMessage(String text, Message quoted) {
        Message m = create(114);
        m.quoteElem = new QuoteElem();
        m.quoteElem.text = text;
        m.quoteElem.quoteMessage = quoted;
        return m;
    }

    /**
     * Uploads a picture/voice/video/file that has no URL yet, then sends. The message object is
     * updated in place with the server's fields (status 2 sent, 3 failed) and handed back.
     */
    public void sendMessage(OnMsgSendCallback cb, Message message, String recvID, String groupID, OfflinePushInfo offlinePushInfo) {
        Api.run(new OnBase<Message>() {
            @Override
            public void onError(int code, String error) {
                message.status = 3;
                cb.onError(code, error);
            }

            @Override
            public void onSuccess(Message data) {
                cb.onSuccess(data);
            }
        }, () -> {
            uploadMedia(message);
            cb.onProgress(100);
            JSONObject r = (JSONObject) Api.post("/msg/send", "recvID", recvID == null ? "" : recvID,
                    "groupID", groupID == null ? "" : groupID, "message", message, "offlinePushInfo", offlinePushInfo);
            Json.fill(message, r);
            return message;
        });
    }

    private static void uploadMedia(Message m) throws Exception {
        if (m.pictureElem != null && m.pictureElem.sourcePicture != null && empty(m.pictureElem.sourcePicture.url)) {
            PictureInfo p = m.pictureElem.sourcePicture;
            p.url = OpenIMClient.upload(m.pictureElem.sourcePath, null, p.type);
            m.pictureElem.bigPicture = p;
            m.pictureElem.snapshotPicture = p;
        }
        if (m.soundElem != null && empty(m.soundElem.sourceUrl)) m.soundElem.sourceUrl = OpenIMClient.upload(m.soundElem.soundPath, null, "audio/mp4");
        if (m.videoElem != null && empty(m.videoElem.videoUrl)) {
            m.videoElem.videoUrl = OpenIMClient.upload(m.videoElem.videoPath, null, "video/" + m.videoElem.videoType);
            if (!empty(m.videoElem.snapshotPath) && new File(m.videoElem.snapshotPath).isFile()) {
                m.videoElem.snapshotUrl = OpenIMClient.upload(m.videoElem.snapshotPath, null, "image/jpeg");
            }
        }
        if (m.fileElem != null && empty(m.fileElem.sourceUrl)) m.fileElem.sourceUrl = OpenIMClient.upload(m.fileElem.filePath, m.fileElem.fileName, null);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Up to {@code count} messages before {@code startMsg} (the newest when null), oldest first. */
    public void getAdvancedHistoryMessageList(OnBase<AdvancedMessage> base, String conversationID, Message startMsg, int count, ViewType viewType) {
        Api.run(base, () -> Api.one(AdvancedMessage.class, "/msg/history", "conversationID", conversationID,
                "startClientMsgID", startMsg == null ? "" : startMsg.clientMsgID, "count", count));
    }

    public void markConversationMessageAsRead(String conversationID, OnBase<String> base) {
        Api.run(base, () -> Api.ok("/msg/read", "conversationID", conversationID));
    }

    public void revokeMessageV2(OnBase<String> base, String conversationID, String clientMsgID) {
        Api.run(base, () -> Api.ok("/msg/revoke", "conversationID", conversationID, "clientMsgID", clientMsgID));
    }

    public void deleteMessageFromLocalAndSvr(String conversationID, String clientMsgID, OnBase<String> base) {
        Api.run(base, () -> Api.ok("/msg/delete", "conversationID", conversationID, "clientMsgID", clientMsgID));
    }

    /** Searches one conversation ("" = all); times in seconds, position = newest edge, period reaches back from it. */
    public void searchLocalMessages(OnBase<SearchResult> base, String conversationID, List<String> keywordList, int keywordListMatchType,
                                    List<String> senderUserIDList, List<Integer> messageTypeList, int searchTimePosition,
                                    int searchTimePeriod, int pageIndex, int count) {
        Api.run(base, () -> Api.one(SearchResult.class, "/msg/search", "conversationID", conversationID,
                "keywordList", keywordList, "keywordListMatchType", keywordListMatchType, "senderUserIDList", senderUserIDList,
                "messageTypeList", messageTypeList, "searchTimePosition", searchTimePosition,
                "searchTimePeriod", searchTimePeriod, "pageIndex", pageIndex, "count", count));
    }
}
