package com.taltetro.app.ui.common

import androidx.annotation.DrawableRes
import com.taltetro.app.R

/** The 3D art of the bottom-bar tabs (chats, contacts, moments, me). */
object Icon3D {
    @DrawableRes val ChatBubble = R.drawable.chat_bubble
    @DrawableRes val MessageNewChat = R.drawable.message_new_chat
    @DrawableRes val FireFlameIcon = R.drawable.fire_flame_icon
    @DrawableRes val EnvelopeClosed = R.drawable.envelope_closed
}
