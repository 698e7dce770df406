package com.taltetro.app.im

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi

import io.openim.android.sdk.models.Message

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * Secret (end-to-end) chat: one EC P-256 key pair per user on this device, ECDH with the peer's published key,
 * AES-256-GCM on the message. An envelope is a custom message
 * `{"taltetroType":"secret","v":1,"from","to","spk" (sender key),"rpk" (receiver key),"iv","ct"}`, so either side
 * opens it with its own private key and the other side's public key. A peer's first key is trusted as seen; a later
 * different key must be accepted ([trust]) before anything is sealed for them again. View-once blobs get a fresh
 * random AES key that travels inside the message.
 */
object E2E {
    private val random = SecureRandom()

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("e2e", Context.MODE_PRIVATE)
    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
    private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    /** This device's key pair for [userID] in base64 (public X.509, private PKCS#8), created once. */
    @Synchronized
    private fun keyPair(ctx: Context, userID: String): Pair<String, String> {
        val p = prefs(ctx)
        p.getString("pub_$userID", null)?.let { return it to p.getString("priv_$userID", "")!! }
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pair = b64(kp.public.encoded) to b64(kp.private.encoded)
        p.edit().putString("pub_$userID", pair.first).putString("priv_$userID", pair.second).commit()
        return pair
    }

    /** Creates this device's key pair once and publishes its public half. */
    suspend fun ensureKeys(app: Application, bridge: BridgeApi, imToken: String, userID: String) =
        bridge.keysPublish(imToken, userID, keyPair(app, userID).first)

    /** The key [peer] published, or null when they have none. */
    suspend fun fetchPeerKey(bridge: BridgeApi, imToken: String, myUserID: String, peer: String): String? =
        bridge.keysGet(imToken, myUserID, listOf(peer))[peer]?.ifEmpty { null }

    /** True when [key] differs from the key trusted for [peer]; the first key seen becomes the trusted one. */
    fun keyChanged(ctx: Context, myUserID: String, peer: String, key: String): Boolean {
        val trusted = prefs(ctx).getString("peer_${myUserID}_$peer", null)
        if (trusted == null) trust(ctx, myUserID, peer, key)
        return trusted != null && trusted != key
    }

    /** Trusts [key] as [peer]'s key from now on. */
    fun trust(ctx: Context, myUserID: String, peer: String, key: String) =
        prefs(ctx).edit().putString("peer_${myUserID}_$peer", key).apply()

    /** The AES key both sides derive: SHA-256 of the ECDH secret of my private key and [otherPub]. */
    private fun sharedKey(ctx: Context, myUserID: String, otherPub: String): SecretKeySpec {
        val kf = KeyFactory.getInstance("EC")
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(kf.generatePrivate(PKCS8EncodedKeySpec(unb64(keyPair(ctx, myUserID).second))))
        ka.doPhase(kf.generatePublic(X509EncodedKeySpec(unb64(otherPub))), true)
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(ka.generateSecret()), "AES")
    }

    private fun gcm(mode: Int, key: SecretKeySpec, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run { init(mode, key, GCMParameterSpec(128, iv)); doFinal(data) }

    /** Seals [inner] for [peer]; null when the peer has no key or a changed key not yet accepted. */
    suspend fun buildSecretEnvelope(
        ctx: Context, bridge: BridgeApi, imToken: String, myUserID: String, peer: String, inner: JSONObject,
    ): Message? {
        val peerKey = fetchPeerKey(bridge, imToken, myUserID, peer) ?: return null
        if (keyChanged(ctx, myUserID, peer, peerKey)) return null
        val iv = randomBytes(12)
        val ct = gcm(Cipher.ENCRYPT_MODE, sharedKey(ctx, myUserID, peerKey), iv, inner.toString().toByteArray())
        val env = JSONObject().put("taltetroType", "secret").put("v", 1).put("from", myUserID).put("to", peer)
            .put("spk", keyPair(ctx, myUserID).first).put("rpk", peerKey).put("iv", b64(iv)).put("ct", b64(ct))
        return IM.createCustom(env.toString(), "", L10n.tr("[密聊消息]", "[Secret message]"))
    }

    /** Opens an envelope I sent or received; null when this device's key cannot open it. */
    fun decrypt(ctx: Context, myUserID: String, env: JSONObject): JSONObject? = runCatching {
        val other = if (env.getString("spk") == keyPair(ctx, myUserID).first) env.getString("rpk") else env.getString("spk")
        val plain = gcm(Cipher.DECRYPT_MODE, sharedKey(ctx, myUserID, other), unb64(env.getString("iv")), unb64(env.getString("ct")))
        JSONObject(String(plain))
    }.getOrNull()

    /** Encrypts a view-once blob under a fresh key: (ciphertext, key, iv), key and iv in base64. */
    fun encryptBlob(data: ByteArray): Triple<ByteArray, String, String> {
        val key = randomBytes(32)
        val iv = randomBytes(12)
        return Triple(gcm(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), iv, data), b64(key), b64(iv))
    }

    /** Decrypts a blob from [encryptBlob] with its base64 [key] and [iv]. */
    fun decryptBlob(blob: ByteArray, key: String, iv: String): ByteArray =
        gcm(Cipher.DECRYPT_MODE, SecretKeySpec(unb64(key), "AES"), unb64(iv), blob)

    /** Six groups of five digits from both public keys in sorted order, so both sides see the same; null without a peer key. */
    suspend fun safetyCode(ctx: Context, bridge: BridgeApi, imToken: String, myUserID: String, peer: String): String? {
        val peerKey = fetchPeerKey(bridge, imToken, myUserID, peer) ?: return null
        val d = MessageDigest.getInstance("SHA-256")
            .digest(listOf(keyPair(ctx, myUserID).first, peerKey).sorted().joinToString("").toByteArray())
        return (0 until 6).joinToString(" ") { i -> "%05d".format((ByteBuffer.wrap(d, i * 4, 4).int.toLong() and 0xffffffffL) % 100000) }
    }
}
