/*
 * Maps a post to its id, typed as Any.
 */
package com.taltetro.app.ui.moments

import com.taltetro.app.data.BridgeApi

internal val postIdSelector: (BridgeApi.MomentPost) -> Any = { item -> item.id }
