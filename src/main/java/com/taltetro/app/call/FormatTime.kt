/*
 * Formats seconds as zero-padded minutes and seconds, so 125 gives 02:05.
 */
package com.taltetro.app.call

object FormatTime : (Int) -> String {
    override fun invoke(s: Int): String =
        "%02d:%02d".format(s / 60, s % 60)
}
