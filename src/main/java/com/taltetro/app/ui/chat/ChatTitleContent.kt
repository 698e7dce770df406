/*
 * Renders the chat header: a single-line, ellipsized title, an optional Channel badge, and one
 * subtitle line beneath. State inputs are read during composition, so changes to typing, members,
 * online counts or presence redraw the header. The subtitle comes from an ordered when, where the
 * first matching branch wins.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.GroupMembersInfo

/**
 * Only isGroupChat and title are plain values, so they change only when a new instance is created.
 * The others are States observed on each composition.
 */
internal class ChatTitleContent(
    private val isGroupChat: Boolean,
    private val title: String,
    private val vm: ChatViewModel,
    private val peerTyping: State<Boolean>,
    private val members: State<List<GroupMembersInfo>>,
    private val groupOnline: State<Int>,
    private val peerOnline: State<Boolean?>,
    private val peerLastSeen: State<Long?>
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The badge sits on the same row after a 6 dp gap, with a rounded light-brand
                    // background and dark-brand text.
                    if (vm.isChannel) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            L10n.tr("频道", "Channel"),
                            modifier = Modifier
                                .background(EColors.brandLight, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = EColors.brandDark
                        )
                    }
                }
                // Subtitle: typing indicator, group member count, or peer presence
                when {
                    // Typing is checked first, so a typing indicator replaces the member count or
                    // presence even in a group.
                    peerTyping.value -> Text(
                        L10n.tr("正在输入…", "typing…"),
                        style = MaterialTheme.typography.labelMedium, color = EColors.brand
                    )
                    // Example: 12 members with 3 online gives "12 members · 3 online". With 0
                    // online the suffix is dropped, leaving "12 members". An empty member list
                    // falls through to the presence branches.
                    isGroupChat && members.value.isNotEmpty() -> Text(
                        L10n.tr("${members.value.size} 人", "${members.value.size} members") + if (groupOnline.value > 0) L10n.tr(" · ${groupOnline.value} 在线", " · ${groupOnline.value} online") else "",
                        style = MaterialTheme.typography.labelMedium, color = EColors.inkSoft
                    )
                    // peerOnline is nullable and is compared against true and false explicitly, so
                    // null matches neither branch and no subtitle is drawn.
                    peerOnline.value == true -> Text(
                        L10n.tr("● 在线", "● online"),
                        style = MaterialTheme.typography.labelMedium, color = EColors.ok
                    )
                    // fmtLastSeen receives peerLastSeen as is, including null when no last-seen
                    // time is known.
                    peerOnline.value == false -> Text(
                        fmtLastSeen(peerLastSeen.value),
                        style = MaterialTheme.typography.labelMedium, color = EColors.inkSoft
                    )
                }
            }
        }
}
