/*
 * Wraps one OkHttp WebSocket behind MistWebsocket. connect opens a socket from the client's
 * OkHttpClient and the stored request, and reports its events to the separate listener. send and
 * disconnect act on that socket, and the certificate is read from the client, so connect should
 * run first.
 */
package com.dranotia.android.data.source.remote.websocket.external

import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketClient
import com.dranotia.android.domain.usecase.logging.MistLogger

import java.security.cert.Certificate

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString.Companion.toByteString

class OkhttpWebsocket(
    private val websocketClient: MistWebsocketClient<OkHttpClient>,
    private val okhttpWebsocketListener: OkhttpWebsocketListener,
    private val request: Request)
    : WebSocketListener(), MistWebsocket {

    private var webSocket: WebSocket? = null

    override val clientCertificate: Certificate
        get() = websocketClient.getClientCertificate()

    override fun connect() {
        webSocket = websocketClient.getWebsocketClient().newWebSocket(request, okhttpWebsocketListener)
    }

    override fun disconnect() {
        webSocket?.cancel()
    }

    /**
     * Returns false without sending when connect was never called; otherwise the result is
     * OkHttp's, which is false once the socket is closing, closed or cancelled.
     */
    override fun send(text: ByteArray): Boolean {
        val webSocket = this.webSocket
        return if (webSocket == null) {
            MistLogger.verbose("Disconnected from Mist. Can't send request.")
            false
        } else {
            webSocket.send(text.toByteString())
        }
    }
}
