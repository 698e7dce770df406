/*
 * Click handler that passes its stored URL to onOpenImage.
 */
package com.taltetro.app.ui.moments

internal class MomentsOpenImageAction(val onOpenImage: (String) -> Unit, val url: String) :
    Function0<Unit> {
    override fun invoke() {
        onOpenImage.invoke(url)
    }
}
