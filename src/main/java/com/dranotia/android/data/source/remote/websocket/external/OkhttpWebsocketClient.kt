/*
 * Builds the OkHttpClient and the opening request for the Mist websocket. Each client build reads
 * the environment's CA certificate from a raw resource and trusts only that certificate over
 * TLSv1.2 with a restricted cipher list. It also picks a proxy when the host qualifies and sets a
 * keep-alive ping. The loaded certificate is kept in clientCert, so getClientCertificate works
 * only after getWebsocketClient has run at least once; before that the lateinit read throws.
 */
package com.dranotia.android.data.source.remote.websocket.external

import android.content.Context

import com.dranotia.android.data.source.remote.websocket.MistSSLCipherSuite
import com.dranotia.android.data.source.remote.websocket.MistWebsocketClient
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.certificate
import com.dranotia.android.utils.constant.websocketHost
import com.dranotia.android.utils.constant.websocketURL

import java.io.InputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

class OkhttpWebsocketClient(val config: MistConfiguration,
                            val environment: Environment) : MistWebsocketClient<OkHttpClient> {

    /**
     * Set only in createOkHttpClient, and overwritten on every build.
     */
    private lateinit var clientCert: Certificate
    private lateinit var okHttpClient: OkHttpClient
    /**
     * Level NONE, so the interceptor logs nothing unless the level is changed.
     */
    private var httpLoggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)

    // Builds a fresh client on every access
    val client: OkHttpClient
        get() {
            // Throws if context.get() returns null; each access also reloads clientCert.
            okHttpClient = createOkHttpClient(config.context.get()!!, environment)
            return okHttpClient
        }

    override fun getWebsocketClient(): OkHttpClient {
        return client
    }

    override fun getClientCertificate(): Certificate {
        return clientCert
    }

    companion object {

        /**
         * OkHttp pings this often and fails the socket when no pong comes back, which reaches the
         * listener's onFailure.
         */
        private const val pingIntervalInSeconds = 20L
        private const val certificateType = "X.509"
        private const val certificateAlias = "ca"
        private const val protocol = "TLSv1.2"

        private const val websocketHeaderProtocolKey = "Sec-WebSocket-Protocol"
        private const val websocketHeaderProtocolValue = "mist-ep-v0"
    }

    private fun createOkHttpClient(context: Context, environment: Environment) : OkHttpClient {
        val cf = CertificateFactory.getInstance(certificateType)
        val caInput: InputStream = context.resources.openRawResource(environment.certificate())
        clientCert = cf.generateCertificate(caInput)
        caInput.close()

        // Create a KeyStore containing our trusted CAs
        val keyStoreType = KeyStore.getDefaultType()
        // Loading with null creates an empty store, so the server chain is checked against this
        // single certificate and not against the system CAs.
        val keyStore = KeyStore.getInstance(keyStoreType).apply {
            load(null, null)
            setCertificateEntry(certificateAlias, clientCert)
        }

        // Create a TrustManager that trusts the CAs in our KeyStore
        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        val tmf = TrustManagerFactory.getInstance(tmfAlgorithm).apply {
            init(keyStore)
        }

        // The default factory's first trust manager is taken to be an X509TrustManager; the cast
        // throws if it is not.
        val trustManager: X509TrustManager = tmf.trustManagers[0] as X509TrustManager

        // Create an SSLContext that uses our TrustManager
        val sslContext = SSLContext.getInstance(protocol).apply {
            init(null, arrayOf(trustManager), null)
        }

        val sf = sslContext.socketFactory
        // Starts from MODERN_TLS but keeps only the cipher suites that MistSSLCipherSuite lists; a
        // server offering none of them fails the handshake.
        val mistConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .cipherSuites(*MistSSLCipherSuite.getCipherSuites())
            .build()
        
        // If host is valid for proxy, set proxy
        val proxyInfo = Utility.getProxyInfo()
        // A null proxy lets OkHttp fall back to its default proxy selection.
        val proxy = if (Utility.isValidForProxy(environment.websocketHost(), proxyInfo)) Utility.getProxy(proxyInfo) else null
        return OkHttpClient.Builder()
            .sslSocketFactory(sf, trustManager)
            .connectionSpecs(listOf(mistConnectionSpec))
            .addInterceptor(httpLoggingInterceptor)
            .proxy(proxy)
            .pingInterval(pingIntervalInSeconds, TimeUnit.SECONDS)
            .build()
    }

    // Sec-WebSocket-Protocol header value should be "mist-ep-<version>" eg: mist-ep-v0
    fun createRequest(): Request {
        val mistWebsocketUrl = environment.websocketURL()
        return Request.Builder()
            .url(mistWebsocketUrl)
            .header(websocketHeaderProtocolKey, websocketHeaderProtocolValue)
            .build()
    }
}
