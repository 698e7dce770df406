package com.taltetro.app.ui.chat

import io.openim.android.sdk.models.GroupMembersInfo

/** Maps a group member to its user ID. */
internal val memberUserIdSelector: (GroupMembersInfo) -> String = { m -> m.userID }
