// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk;

import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.SetGroupMemberInfo;

import java.util.List;

/** Groups and their members. */
public class GroupManager {
    GroupManager() {}

    public void getGroupsInfo(OnBase<List<GroupInfo>> base, List<String> groupIDs) {
        Api.run(base, () -> Api.list(GroupInfo.class, "/group/info", "groupIDs", groupIDs));
    }

    public void getGroupMemberList(OnBase<List<GroupMembersInfo>> base, String groupID, int filter, int offset, int count) {
        Api.run(base, () -> Api.list(GroupMembersInfo.class, "/group/members", "groupID", groupID, "filter", filter,
                "offset", offset, "count", count));
    }

    /** Changes the non-null fields of the group (name, notification, introduction, face, ex). */
    public void setGroupInfo(GroupInfo info, OnBase<String> base) {
        Api.run(base, () -> Api.ok("/group/set", "groupID", info.groupID, "groupName", info.groupName,
                "notification", info.notification, "introduction", info.introduction, "faceURL", info.faceURL, "ex", info.ex));
    }

    public void createGroup(List<String> memberUserIDs, List<String> adminUserIDs, GroupInfo info, String ownerUserID, OnBase<GroupInfo> base) {
        Api.run(base, () -> Api.one(GroupInfo.class, "/group/create", "memberUserIDs", memberUserIDs,
                "adminUserIDs", adminUserIDs, "groupInfo", info, "ownerUserID", ownerUserID));
    }

    public void inviteUserToGroup(OnBase<String> base, String groupID, List<String> userIDs, String reason) {
        Api.run(base, () -> Api.ok("/group/invite", "groupID", groupID, "userIDs", userIDs, "reason", reason));
    }

    public void kickGroupMember(OnBase<String> base, String groupID, List<String> userIDs, String reason) {
        Api.run(base, () -> Api.ok("/group/kick", "groupID", groupID, "userIDs", userIDs, "reason", reason));
    }

    /** Mutes a member for {@code seconds}; 0 lifts the mute. */
    public void changeGroupMemberMute(OnBase<String> base, String groupID, String userID, long seconds) {
        Api.run(base, () -> Api.ok("/group/mute", "groupID", groupID, "userID", userID, "seconds", seconds));
    }

    public void setGroupMemberInfo(SetGroupMemberInfo req, OnBase<String> base) {
        Api.run(base, () -> Api.ok("/group/member/set", "groupID", req.groupID, "userID", req.userID, "roleLevel", req.roleLevel));
    }

    public void transferGroupOwner(OnBase<String> base, String groupID, String newOwnerUserID) {
        Api.run(base, () -> Api.ok("/group/transfer", "groupID", groupID, "newOwnerUserID", newOwnerUserID));
    }

    public void dismissGroup(OnBase<String> base, String groupID) {
        Api.run(base, () -> Api.ok("/group/dismiss", "groupID", groupID));
    }

    public void quitGroup(OnBase<String> base, String groupID) {
        Api.run(base, () -> Api.ok("/group/quit", "groupID", groupID));
    }

    public void joinGroup(OnBase<String> base, String groupID, String reqMsg, int joinSource) {
        Api.run(base, () -> Api.ok("/group/join", "groupID", groupID, "reqMsg", reqMsg, "joinSource", joinSource));
    }
}
