/*
 * Gives each top-bar button of the chat screen a click handler and an icon. Each action builder
 * returns a () -> Unit made by a factory elsewhere in this package. Each @Composable icon function
 * either calls an icon composable directly or builds a Material Icon with a localized description
 * and a theme tint. The states passed in are the caller's own MutableState objects, so a handler
 * that writes one and an icon that reads it stay in step without any other wiring.
 */
package com.taltetro.app.ui.chat

import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CoroutineScope

// The names ChatTopBarActions calls, each handing out the existing click handler or icon of that button.

internal fun searchToggle(searchOpen: MutableState<Boolean>, searchQuery: MutableState<String>): () -> Unit =
    ChatScreenSearchToggle(searchOpen, searchQuery)

@Composable
internal fun searchIcon(searchOpen: MutableState<Boolean>) = SearchIcon(searchOpen)

/**
 * Forwards its eight arguments in order to AiSummaryClick. The MutableState arguments are the
 * objects themselves, not copies, so any write the handler makes to summaryLoading or
 * summaryResult is seen by every other reader of them.
 */
internal fun summarizeAction(
    scope: CoroutineScope, summaryLoading: MutableState<Boolean>, bridge: BridgeApi, imToken: String, myUserID: String,
    messages: State<List<Message>>, summaryResult: MutableState<BridgeApi.AiSummary?>, context: Context,
): () -> Unit = AiSummaryClick(scope, summaryLoading, bridge, imToken, myUserID, messages, summaryResult, context)

@Composable
internal fun summaryIcon(summaryLoading: MutableState<Boolean>) = AiSummaryIcon(summaryLoading)

internal fun scheduleToggle(scheduleOpen: MutableState<Boolean>): () -> Unit = ScheduleOpenAction(scheduleOpen)

@Composable
internal fun scheduleIcon() = Icon(Icons.Filled.Schedule, L10n.tr("定时消息", "Scheduled messages"), tint = EColors.inkSoft)

internal fun groupPanelToggle(groupPanelOpen: MutableState<Boolean>): () -> Unit = GroupPanelOpenAction(groupPanelOpen)

@Composable
internal fun groupPanelIcon() = Icon(Icons.Filled.Groups, L10n.tr("群信息", "Group Info"), tint = EColors.inkSoft)

/**
 * The value ChatScreenSecretIcon returns is invoked at once with (), unlike searchIcon above,
 * which calls SearchIcon directly; audioCallIcon does the same.
 */
@Composable
internal fun secretModeIcon(secretMode: State<Boolean>) = ChatScreenSecretIcon(secretMode)()

/**
 * The voice and video builders take the same three arguments and differ only in the factory they
 * call, so one peerAllowCalls state reaches both buttons.
 */
internal fun audioCallAction(onCall: (Boolean) -> Unit, context: Context, peerAllowCalls: MutableState<Boolean>): () -> Unit =
    ChatScreenVoiceCallAction(onCall, context, peerAllowCalls)

@Composable
internal fun audioCallIcon(peerAllowCalls: MutableState<Boolean>) = ChatScreenVoiceCallIcon(peerAllowCalls)()

internal fun videoCallAction(onCall: (Boolean) -> Unit, context: Context, peerAllowCalls: MutableState<Boolean>): () -> Unit =
    ChatScreenVideoCallAction(onCall, context, peerAllowCalls)

@Composable
internal fun videoCallIcon(peerAllowCalls: MutableState<Boolean>) = VideoCallIcon(peerAllowCalls)

/** Group video call (`onGroupCall(true)`). */
internal fun groupVideoCallAction(onGroupCall: (Boolean) -> Unit): () -> Unit = GroupVideoCallAction(onGroupCall)

@Composable
internal fun groupVideoCallIcon() = Icon(Icons.Filled.VideoCall, L10n.tr("群视频通话", "Group video call"), tint = EColors.brand)

/** Group voice call (`onGroupCall(false)`). */
internal fun groupVoiceCallAction(onGroupCall: (Boolean) -> Unit): () -> Unit = GroupVoiceCallAction(onGroupCall)

@Composable
internal fun groupVoiceCallIcon() = Icon(Icons.Filled.Call, L10n.tr("群语音通话", "Group voice call"), tint = EColors.brand)

/**
 * Both report states go to ReportOpenAction as the same objects, so whatever it sets in them is
 * what every other reader of them sees.
 */
internal fun reportAction(reportTarget: MutableState<Message?>, reportOpen: MutableState<Boolean>): () -> Unit =
    ReportOpenAction(reportTarget, reportOpen)

@Composable
internal fun reportIcon() = Icon(Icons.Filled.Flag, L10n.tr("举报", "Report"), tint = EColors.inkSoft)
