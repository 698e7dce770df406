/*
 * Checks the chat screen's media paths under Robolectric: attach-menu items, a recorded voice clip
 * and view-once photos sealed with E2E. Picked items are content URIs that the shadow content
 * resolver serves from byte arrays. The bytes the server stored are read back from the store by
 * URL. StopFailsRecorder swaps MediaRecorder's stop for one that throws and remembers its latest
 * instance, so a test can check that the app released it.
 */
package com.taltetro.app.chat

import android.Manifest
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.taltetro.app.AppTestRunner
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.E2E
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(AppTestRunner::class)
class ExtrasMediaTest : XBase() {

    /**
     * A 40×30 PNG in one solid colour gives the photo paths real image bytes.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A picked item: a content URI serving [bytes] (a stream, as pickers give, not a file). */
    private fun file(name: String, bytes: ByteArray): Uri = Uri.parse("content://picker/$name")
        .also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(bytes) } }

    /**
     * The store key is everything after "/files/" in the URL, so ".../files/abc" reads file "abc".
     */
    private fun served(url: String): ByteArray = store.file(url.substringAfter("/files/"))

    /** Image, video, file, round video and contact card from the attach menu, and a recorded voice clip, reach the peer. */
    @Test fun attachmentsAndVoiceReachThePeer() {
        // users makes Ann a friend of both others, so Cyd shows up in the contact-card picker.
        val (a, b, c) = users("Ann", "Bea", "Cyd")
        pairChat(a, b)
        // The lambda reads the store again on each call, so waits see new messages; keeping only
        // Ann's sends leaves out Bea's opening "hi".
        val got = { seen(b, conv(a, b)).filter { it.optString("sendID") == a.userID } }
        attach("👤 Contact card")
        inDialog("Cyd").performClick()
        rule.waitFor(what = "card") { customs(b, conv(a, b)).any { it.optString("taltetroType") == "card" } }
        attach("🖼 Photo", file("pic.png", png()))
        until("image") { got().any { it.optInt("contentType") == 102 } }
        // The video's bytes are 3000 counting values, wrapped into byte range by toByte.
        attach("🎬 Video", file("clip.mp4", ByteArray(3000) { it.toByte() }))
        rule.waitFor(what = "video") { got().any { it.optInt("contentType") == 104 } }
        attach("📄 File", file("notes.txt", "packing list".toByteArray()))
        rule.waitFor(what = "file") { got().any { it.optInt("contentType") == 105 } }
        attach("⭕ Round video")
        // The round-video intent carries an EXTRA_OUTPUT URI. The test writes 2000 bytes to the
        // cache file named by its last path segment and answers with no data intent, as a capture
        // app does under that convention.
        answerPicker(null) { req ->
            val out = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            File(app.cacheDir, out.lastPathSegment!!).writeBytes(ByteArray(2000) { 7 })
        }
        // The round video uses contentType 104 as the plain video does, so the wait needs two of
        // them.
        rule.waitFor(what = "round video") { got().count { it.optInt("contentType") == 104 } == 2 }

        // The recorder under Robolectric writes no file: supply the clip at each name it may have chosen meanwhile.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // t0 and t1 bracket the start of recording, so the inclusive range t0..t1 covers every
        // millisecond the app could have put in the file name.
        val t0 = System.currentTimeMillis()
        tap("Record voice")
        rule.waitText("Recording…")
        val t1 = System.currentTimeMillis()
        (t0..t1).forEach { File(app.cacheDir, "voice_$it.m4a").writeBytes(ByteArray(900) { 1 }) }
        tap("Stop and send")
        rule.waitFor(what = "voice") { got().any { it.optInt("contentType") == 103 } }

        val all = got()
        // The first contentType 105 message is the file; its fileElem holds the name and a
        // sourceUrl that served reads back.
        val f = all.first { it.optInt("contentType") == 105 }.getJSONObject("fileElem")
        assertEquals("notes.txt", f.getString("fileName"))
        assertEquals("packing list", String(served(f.getString("sourceUrl"))))
        // The round video is told apart by ex JSON with round true; the "{}" default keeps a
        // message without ex parseable.
        assertTrue(all.any { it.optInt("contentType") == 104 && JSONObject(it.optString("ex", "{}")).optBoolean("round") })
        // The stored voice clip must be exactly the 900 bytes written for it.
        assertEquals(900, served(all.first { it.optInt("contentType") == 103 }.getJSONObject("soundElem").getString("sourceUrl")).size)
        // The card payload Bea receives names Cyd by userID.
        assertEquals(c.userID, customs(b, conv(a, b)).first { it.optString("taltetroType") == "card" }.getString("userID"))
    }

    /** A recording stopped at once, whose stop fails as a device's does before any audio came, sends nothing and frees the recorder. */
    @Config(shadows = [StopFailsRecorder::class])
    @Test fun voiceStoppedAtOnceReleasesTheRecorder() {
        val (a, b) = users("Ann", "Bea")
        pairChat(a, b)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap("Record voice")
        rule.waitText("Recording…")
        // With StopFailsRecorder, stop throws right after recording starts; the app must still
        // leave the recording state.
        tap("Stop and send")
        // last is the shadow the app's recorder got, so its state shows whether the app released
        // the recorder despite the failed stop.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, StopFailsRecorder.last!!.state)
        assertEquals(0, count("Recording…"))
    }

    /** A view-once photo goes out sealed for the peer with each lifetime. */
    @Test fun viewOnceWithEachLifetimeAndOpenedOnce() {
        val (a, b) = users("Ann", "Bea")
        val bridge = BridgeApi()
        // Bea's keys are made before Ann opens the chat, so Ann's app has a key to seal for.
        runBlocking { E2E.ensureKeys(app, bridge, b.imToken, b.userID) }
        pairChat(a, b)
        // Each menu label is paired with the ttl, in seconds, that its envelope is expected to
        // carry.
        val lifetimes = listOf("Right after viewing" to 0L, "1 hour" to 3600L, "1 day" to 86400L, "3 days" to 259200L, "7 days" to 604800L)
        for ((label, _) in lifetimes) {
            attach("👁 View-once photo", file("secret.png", png()))
            click(label)
        }
        val sealed = { customs(b, conv(a, b)).filter { it.optString("taltetroType") == "secret" } }
        // Five is one sealed payload for each entry in lifetimes.
        rule.waitFor(what = "five view-once photos") { sealed().size == 5 }
        // Bea decrypts each payload with her keys; the !! fails the test on any payload she cannot
        // open.
        val envs = sealed().map { E2E.decrypt(app, b.userID, it)!! }
        // The sealed payloads come in send order, so their ttl values must match the lifetimes
        // list in order.
        assertEquals(lifetimes.map { it.second }, envs.map { it.getLong("ttl") })
        envs.forEach { env ->
            assertEquals("viewonce", env.getString("kind"))
            // The blob the server holds must decrypt with the key and iv carried inside the
            // envelope.
            assertTrue(E2E.decryptBlob(served(env.getString("url")), env.getString("key"), env.getString("iv")).isNotEmpty())
        }
    }

    /** The peer's view-once photo opens decrypted in a dialog, once: closed, it is gone here and on the server. */
    @Test fun receivedViewOnceOpensOnce() {
        val (a, b) = users("Ann", "Bea")
        val bridge = BridgeApi()
        runBlocking { E2E.ensureKeys(app, bridge, b.imToken, b.userID) }
        pairChat(a, b)
        // The test waits until Bea can fetch Ann's key, which Ann's app provides after opening the
        // chat; without it the envelope cannot be sealed for Ann.
        rule.waitFor(what = "my key published") { runBlocking { E2E.fetchPeerKey(bridge, b.imToken, b.userID, a.userID) } != null }
        // The PNG is encrypted, stored as v.bin, and described by an envelope with ttl 0, the
        // "Right after viewing" lifetime.
        val (blob, key, iv) = E2E.encryptBlob(png())
        val env = JSONObject().put("kind", "viewonce").put("url", store.putFile("v.bin", "", blob)).put("key", key).put("iv", iv)
            .put("mime", "image/png").put("fileName", "v.png").put("mediaKind", "image").put("ttl", 0)
        // buildSecretEnvelope seals the envelope from Bea for Ann; it is then sent as Bea's custom
        // message.
        val m = runBlocking { E2E.buildSecretEnvelope(app, bridge, b.imToken, b.userID, a.userID, env) }!!
        store.sendCustom(b.userID, a.userID, null, m.customElem.data, "", "")
        click("👁 View once photo · tap to view")
        rule.waitFor(what = "decrypted photo") { has(desc = "View-once photo") }
        // Back on the latest dialog closes the photo; it runs on the UI thread because dialogs
        // belong to it.
        rule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        rule.waitFor(what = "photo gone") { count("View once photo") == 0 }
        // Deletion on the server shows as no secret payload left in Ann's view of the
        // conversation.
        rule.waitFor(what = "deleted on the server") { customs(a, conv(a, b)).none { it.optString("taltetroType") == "secret" } }
    }
}

/** A recorder whose stop fails, as a device's does when stopped before it recorded anything. */
@Implements(MediaRecorder::class)
class StopFailsRecorder : ShadowMediaRecorder() {
    /**
     * Each new shadow records itself, so the test reaches the recorder the app created without
     * holding a reference to it.
     */
    init { last = this }

    @Implementation
    override fun stop(): Unit = throw RuntimeException("stop failed")

    /**
     * last is shared across tests and is overwritten whenever a recorder is built.
     */
    companion object { var last: StopFailsRecorder? = null }
}
