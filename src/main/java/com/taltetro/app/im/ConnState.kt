package com.taltetro.app.im

/** IM 连接状态。KickedOffline / TokenExpired 时 Root 强制登出。 */
enum class ConnState { IDLE, CONNECTING, CONNECTED, SYNCING, FAILED, KickedOffline, TokenExpired }
