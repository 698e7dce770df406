/*
 * Stops the Ringer when the owning Compose effect leaves composition.
 */
package com.taltetro.app.call

import androidx.compose.runtime.DisposableEffectResult

class RingerStopEffect : DisposableEffectResult {
    override fun dispose() {
        Ringer.stop()
    }
}
