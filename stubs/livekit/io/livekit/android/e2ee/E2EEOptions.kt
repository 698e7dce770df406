// Stand-in for LiveKit's end-to-end encryption options (io.livekit.android.e2ee): the shared key is
// only kept, as there are no media frames to encrypt.
package io.livekit.android.e2ee

class E2EEOptions {
    val keyProvider: KeyProvider = KeyProvider()
}

class KeyProvider {
    private var sharedKey: String? = null

    fun setSharedKey(key: String, keyIndex: Int? = 0): Boolean {
        sharedKey = key
        return true
    }
}
