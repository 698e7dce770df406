package com.taltetro.app.ui.auth

/**
 * 数据类：AuthState
 *
 * 数据类功能：认证界面的不可变状态快照。
 *
 * 字段封装：
 * - loading（Bool，是否正在加载）
 * - error（String?，错误消息，null 表示无错误）
 * - loggedIn（Bool，登录成功标志）
 *
 */
data class AuthState(
    val loading: Boolean = false,
    val error: String? = null,
    val loggedIn: Boolean = false,
)
