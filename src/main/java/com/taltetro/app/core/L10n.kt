/*
 * Holds the UI language as either "zh" or "en", keeps it in shared preferences and exposes it as a
 * StateFlow so observers see each change. init reads the saved choice once, and until it runs the
 * language is "en". setLang normalizes its input, saves it and updates the flow at once. t looks
 * up a keyed string in the ZH or EN table and falls back to English, then to the key itself. tr
 * picks between two inline strings by the current language and uses neither table.
 */
package com.taltetro.app.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Device-local UI language. Chinese (`zh`) and English (`en`). */
object L10n {
    /**
     * Preferences file name; init and setLang both read and write this file, so a saved choice is
     * only found again if the two stay the same.
     */
    private const val PREF = "taltetro"
    /**
     * Key of the saved language inside that file.
     */
    private const val KEY = "lang"

    /**
     * Starts as "en", so any lookup made before init resolves in English.
     */
    private val _lang = MutableStateFlow("en")
    /**
     * Read-only view of the language, for collectors that must react when setLang runs.
     */
    val langFlow: StateFlow<String> = _lang.asStateFlow()
    /**
     * Reading this gives a snapshot and does not subscribe, so code that must refresh on a switch
     * should collect langFlow instead.
     */
    val lang: String get() = _lang.value

    fun init(context: Context) {
        val saved = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null)
        // A missing value, or any stored value other than "zh" or "en", resets the language to
        // "en".
        _lang.value = if (saved == "zh" || saved == "en") saved else "en"
    }

    fun setLang(context: Context, lang: String) {
        // Only the exact string "zh" stays Chinese; anything else, e.g. "fr" or "ZH", becomes
        // "en".
        val l = if (lang == "zh") "zh" else "en"
        // apply() writes to disk asynchronously, and the flow below is updated without waiting for
        // that write to finish.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, l).apply()
        _lang.value = l
    }

    /** Translate `key` in [lang] (defaults to the current language). */
    fun t(key: String, lang: String = _lang.value): String {
        // Any lang other than "zh" selects the English table, so t("save", "fr") gives "Save".
        val map = if (lang == "zh") ZH else EN
        // Falls back from the chosen table to English, then to the raw key, so a key found in
        // neither table comes back unchanged, e.g. t("unknownKey") returns "unknownKey".
        return map[key] ?: EN[key] ?: key
    }

    /** Inline per-language string. */
    fun tr(zh: String, en: String): String = if (_lang.value == "zh") zh else en

    // -------- translations --------
    private val EN = mapOf(
        "appName" to "EE Talk",
        "tagline" to "Private messaging you control.",
        "login" to "Log in",
        "registerLogin" to "Sign up & log in",
        "phone" to "Phone",
        "password" to "Password",
        "nickname" to "Nickname",
        "noAccount" to "No account? Sign up",
        "hasAccount" to "Have an account? Log in",
        "tabChats" to "Chats",
        "tabContacts" to "Contacts",
        "tabMoments" to "Moments",
        "tabMe" to "Me",
        "language" to "Language",
        "languageHint" to "Applies immediately",
        "langEn" to "English",
        "langZh" to "中文",
        "save" to "Save",
        "saved" to "Saved",
        "logout" to "Log out",
        "profile" to "Profile",
        "myQr" to "My QR code",
        "qrHint" to "Scan to send you a friend request in EE Talk",
        "accent" to "Chat theme color",
        "changeAvatar" to "Tap photo to change",
        "uploading" to "Uploading…",
        "privacy" to "Privacy",
        "blacklist" to "Blocked users",
        "version" to "Version",
        "server" to "Server",
        "about" to "About",
        "newMessage" to "New message",
        "previewImage" to "[Photo]",
        "previewVoice" to "[Voice]",
        "previewVideo" to "[Video]",
        "previewFile" to "[File]",
        "previewMsg" to "[Message]",
        "previewSecret" to "[Secret message]",
        "previewQuote" to "[Reply]",
        // conversation list
        "folderAll" to "All",
        "folderUnread" to "Unread",
        "folderSingle" to "Direct",
        "folderGroup" to "Groups",
        "folderChannel" to "Channels",
        "folderArchived" to "Archived",
        "emptyConv" to "No chats yet",
        "searchConv" to "Search chats",
        "savedMessages" to "Saved Messages",
        // conversation screen
        "send" to "Send",
        "messagePlaceholder" to "Message",
        "online" to "online",
        "offline" to "offline",
        "typing" to "typing…",
        // notifications
        "notifySettings" to "Notification settings",
        "ringtoneSettings" to "Notification sound & vibration",
        // privacy levels
        "levelEveryone" to "Everyone",
        "levelContacts" to "Contacts",
        "levelNobody" to "Nobody",
        "showOnline" to "Online status",
        "showLastSeen" to "Last seen",
        "showAvatar" to "Profile photo",
        "showPhone" to "Phone number",
        "allowCalls" to "Calls",
        "unblock" to "Unblock",
    )

    /**
     * Chinese table used by t when lang is "zh"; a key missing here resolves to its EN entry, or
     * to the key itself if EN lacks it too.
     */
    private val ZH = mapOf(
        "appName" to "EE Talk",
        "tagline" to "安全、快速、自主可控的私信。",
        "login" to "登录",
        "registerLogin" to "注册并登录",
        "phone" to "手机号",
        "password" to "密码",
        "nickname" to "昵称",
        "noAccount" to "没有账号？去注册",
        "hasAccount" to "已有账号？去登录",
        "tabChats" to "会话",
        "tabContacts" to "通讯录",
        "tabMoments" to "朋友圈",
        "tabMe" to "我",
        "language" to "界面语言",
        "languageHint" to "切换后立即生效",
        "langEn" to "English",
        "langZh" to "中文",
        "save" to "保存",
        "saved" to "已保存",
        "logout" to "退出登录",
        "profile" to "个人资料",
        "myQr" to "我的二维码名片",
        "qrHint" to "对方扫码后打开 EE Talk 即可向你发好友申请",
        "accent" to "聊天主题色",
        "changeAvatar" to "点头像更换",
        "uploading" to "上传中…",
        "privacy" to "隐私",
        "blacklist" to "黑名单",
        "version" to "版本",
        "server" to "服务器",
        "about" to "关于",
        "newMessage" to "新消息",
        "previewImage" to "[图片]",
        "previewVoice" to "[语音]",
        "previewVideo" to "[视频]",
        "previewFile" to "[文件]",
        "previewMsg" to "[消息]",
        "previewSecret" to "[密聊消息]",
        "previewQuote" to "[引用]",
        // conversation list
        "folderAll" to "全部",
        "folderUnread" to "未读",
        "folderSingle" to "私聊",
        "folderGroup" to "群组",
        "folderChannel" to "频道",
        "folderArchived" to "已归档",
        "emptyConv" to "暂无会话",
        "searchConv" to "搜索会话",
        "savedMessages" to "收藏消息",
        // conversation screen
        "send" to "发送",
        "messagePlaceholder" to "输入消息",
        "online" to "在线",
        "offline" to "离线",
        "typing" to "正在输入…",
        // notifications
        "notifySettings" to "通知设置",
        "ringtoneSettings" to "通知铃声与振动设置",
        // privacy levels
        "levelEveryone" to "所有人",
        "levelContacts" to "仅联系人",
        "levelNobody" to "不允许",
        "showOnline" to "在线状态",
        "showLastSeen" to "最后上线时间",
        "showAvatar" to "头像",
        "showPhone" to "手机号",
        "allowCalls" to "通话",
        "unblock" to "解除",
    )
}
