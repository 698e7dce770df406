/*
 * Holds the one OkHttpClient used for network calls, with a 15 s connect timeout and a 30 s read
 * timeout. The client is built on first access, and app is read only at that moment. When
 * Config.TRUST_SELF_SIGNED is on and a context is present, TLS trusts only the CA certificate
 * bundled as a raw resource.
 */
package com.taltetro.app.data

import android.content.Context
import com.taltetro.app.R
import com.taltetro.app.core.Config
import okhttp3.OkHttpClient
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** 全局共享的 OkHttpClient（Chat/Bridge API、媒体下载、Coil）。 */
object Net {
    /** Set by IM.init; only needed to read the dev CA when [Config.TRUST_SELF_SIGNED] is on. */
    internal var app: Context? = null

    /**
     * lazy builds the client once. A context set in app after the first access has no effect, and
     * a client built while app was null keeps the default TLS trust.
     */
    val client: OkHttpClient by lazy {
        val b = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        // Copied to a local so the null check below smart-casts it.
        val ctx = app
        if (Config.TRUST_SELF_SIGNED && ctx != null) {
            // 开发服务器的自签证书：只信任随包的 dev CA（R.raw.taltetro_dev_ca）。
            val ca = ctx.resources.openRawResource(R.raw.taltetro_dev_ca).use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            // load(null, null) creates an empty key store, which must happen before the CA entry
            // can be added.
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("taltetro_dev_ca", ca) }
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
                .trustManagers.first() as X509TrustManager
            // The socket factory and its trust manager are passed together, as OkHttp needs the
            // trust manager for certificate checks.
            b.sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }.socketFactory, tm)
        }
        b.build()
    }
}
