// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk;

import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConversationListener;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.ConversationReq;

import java.util.List;

/** Conversations: list, one, settings (pin/mute), draft, delete, input state. */
public class ConversationManager {
    OnConversationListener listener = new OnConversationListener() {};

    ConversationManager() {}

    public void setOnConversationListener(OnConversationListener l) {
        listener = l;
    }

    public void getConversationListSplit(OnBase<List<ConversationInfo>> base, long offset, long count) {
        Api.run(base, () -> Api.list(ConversationInfo.class, "/conversation/list", "offset", offset, "count", count));
    }

    /** The conversation with a user (sessionType 1) or group (3), created when missing. */
    public void getOneConversation(OnBase<ConversationInfo> base, String sourceID, int sessionType) {
        Api.run(base, () -> Api.one(ConversationInfo.class, "/conversation/one", "sourceID", sourceID, "sessionType", sessionType));
    }

    public void setConversation(OnBase<String> base, String conversationID, ConversationReq req) {
        Api.run(base, () -> Api.ok("/conversation/set", "conversationID", conversationID, "isPinned", req.isPinned,
                "recvMsgOpt", req.recvMsgOpt, "ex", req.ex));
    }

    public void deleteConversationAndDeleteAllMsg(OnBase<String> base, String conversationID) {
        Api.run(base, () -> Api.ok("/conversation/delete", "conversationID", conversationID));
    }

    /** Tells the other participants that this user is (focus) or stopped typing. */
    public void changeInputStates(OnBase<String> base, String conversationID, boolean focus) {
        Api.run(base, () -> Api.ok("/conversation/input", "conversationID", conversationID, "focus", focus));
    }

    public void setConversationDraft(OnBase<String> base, String conversationID, String draftText) {
        Api.run(base, () -> Api.ok("/conversation/draft", "conversationID", conversationID, "draftText", draftText));
    }
}
