/*
 * Receives OkHttp websocket events and republishes them as flows. On open it publishes the
 * negotiated cipher suite and peer certificate. Every text or binary frame is turned into bytes,
 * parsed once and routed by its message type to one flow. Closing or failure writes a disconnected
 * WSConnection to the shared EPDataFlow.
 */
package com.dranotia.android.data.source.remote.websocket.external

import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.WebsocketHelper
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.websocket.EPDataFlow

import java.nio.ByteBuffer

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

class OkhttpWebsocketListener(private val epDataFlow: EPDataFlow) : WebSocketListener(), MistWebsocketListener {

    companion object {
        private const val websocketResponseParsingFailureMessage = "WebSocket response parsing failed."
        private const val websocketFailureMessage = "Failed to connect to mist cloud"
    }

    /**
     * StateFlows keep only the latest value and skip a value equal to the current one, so a second
     * frame of the same type can replace the first before a collector reads it.
     */
    override val webSocketOpenFlow = MutableStateFlow(WebSocketOpenResponse())

    override val epAuthFlow = MutableStateFlow(WebsocketResponse())
    /** Every EP_REST frame, in order: later ones wait in the buffer while the collector is busy. */
    override val epRestFlow = MutableSharedFlow<WebsocketResponse>(extraBufferCapacity = Channel.UNLIMITED)
    override val epReqFlow = MutableStateFlow(WebsocketResponse())
    override val epTelemetryFlow = MutableStateFlow(WebsocketResponse())
    override val epClientMsgFlow = MutableStateFlow(WebsocketResponse())

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        // toString on a null handshake gives the text "null" instead of failing.
        val cipherSuite = response.handshake?.cipherSuite.toString()
        val certificate = response.handshake?.peerCertificates?.first()
        webSocketOpenFlow.value = WebSocketOpenResponse(cipherSuite, certificate!!)
    }

    /**
     * Receives UTF-8 string payloads.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        // Re-encodes the text to UTF-8 bytes so that text and binary frames share one parser.
        val buffer = ByteBuffer.wrap(text.encodeUtf8().toByteArray())
        processMessage(buffer)
    }

    /**
     * Receives binary payloads.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        val byteBuffer = ByteBuffer.wrap(bytes.toByteArray())
        processMessage(byteBuffer)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        MistLogger.debug("Websocket closed with code:$code and reason: $reason")
        handleConnection(code, reason, DisconnectionReason.GENERAL_DISCONNECTION)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        if (t.message != null) {
            MistLogger.error("Websocket failed to connect with message: ${t.message}")
            // The failure's message becomes the reason, and code stays at its default of 0.
            handleConnection(reason = t.message!!, disconnectionReason =  DisconnectionReason.GENERAL_FAILURE)
        } else {
            MistLogger.error(websocketFailureMessage)
            handleConnection(reason = websocketFailureMessage, disconnectionReason =  DisconnectionReason.GENERAL_FAILURE)
        }
    }

    private fun processMessage(bytes: ByteBuffer) {
        try {
            val websocketResponse = WebsocketHelper.parseWebsocketResponse(bytes)
            // A type that matches no WebsocketSubject, or a subject without a branch here, is
            // dropped without logging.
            when (WebsocketSubject.values().find {
                it.value == websocketResponse.messageType
            }) {
                WebsocketSubject.EP_AUTH -> epAuthFlow.value = websocketResponse
                // With an unlimited buffer, tryEmit never suspends or fails; with replay zero,
                // frames that arrive while nobody collects are not kept.
                WebsocketSubject.EP_REST -> epRestFlow.tryEmit(websocketResponse)
                WebsocketSubject.EP_REQ -> epReqFlow.value = websocketResponse
                WebsocketSubject.EP_CLIENT_MSG -> epClientMsgFlow.value = websocketResponse
                else -> {}
            }
        } catch (e: Exception) {
            if (e.message.isNullOrBlank())
                MistLogger.error(websocketResponseParsingFailureMessage)
            else MistLogger.error(e.message!!)
        }
    }

    /**
     * Update ws connection status on state flow - with reason and error code.
     */
    private fun handleConnection(code: Int = 0, reason: String, disconnectionReason: DisconnectionReason) {
        // Writes reason and code onto the passed DisconnectionReason object itself before wrapping
        // it, rather than onto a copy.
        disconnectionReason.reason = reason
        disconnectionReason.code = code
        val wsConnection = WSConnection(
            isConnected = false,
            disconnectionReason = disconnectionReason,
            timestamp = System.currentTimeMillis())
        // For example, onClosed with 1000 and "bye" stores isConnected false, code 1000, reason
        // "bye" and GENERAL_DISCONNECTION; nothing here resets this flow on a later onOpen.
        epDataFlow.wsConnectionFlow.value = wsConnection
    }
}
