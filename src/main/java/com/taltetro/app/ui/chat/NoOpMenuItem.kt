package com.taltetro.app.ui.chat

/** No-op click handler for member rows. */
internal object NoOpMenuItem : Function0<Unit> {
    /**
     * Shared stateless instance for rows that ignore clicks.
     */
    override fun invoke() {}
}
