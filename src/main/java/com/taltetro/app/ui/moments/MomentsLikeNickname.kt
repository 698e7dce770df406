/*
 * Selector returning a like's nickname, typed as a CharSequence as joinToString transforms expect.
 */
package com.taltetro.app.ui.moments

import com.taltetro.app.data.BridgeApi

internal object MomentsLikeNickname : (BridgeApi.MomentLike) -> CharSequence {
    override fun invoke(like: BridgeApi.MomentLike): CharSequence {
        return like.nickname
    }
}
