package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import java.security.cert.Certificate
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface MistWebsocket {
    val clientCertificate: Certificate
    fun connect()
    fun disconnect()
    fun send(text: ByteArray): Boolean
}

interface MistWebsocketClient<T> {
    fun getWebsocketClient(): T
    fun getClientCertificate(): Certificate
}

/**
 * The opened socket's handshake, the last message of each subject, and every EP_REST message.
 */
interface MistWebsocketListener {
    val webSocketOpenFlow: StateFlow<WebSocketOpenResponse>
    val epAuthFlow: StateFlow<WebsocketResponse>
    val epRestFlow: SharedFlow<WebsocketResponse>
    val epReqFlow: StateFlow<WebsocketResponse>
    val epTelemetryFlow: StateFlow<WebsocketResponse>
    val epClientMsgFlow: StateFlow<WebsocketResponse>
}

/**
 * The request line sent as EP_REST text; %s takes a site id, a map id or a JSON body.
 */
fun restURL(api: InternalRESTAPI): String =
    when (api) {
        InternalRESTAPI.SITES_SEARCH -> "POST /sites/search %s"
        InternalRESTAPI.MAPS -> "GET /sites/%s/maps"
        InternalRESTAPI.DEVICES -> "GET /sites/%s/devices"
        InternalRESTAPI.VIRTUAL_BEACONS -> "GET /maps/%s/vbeacons"
        InternalRESTAPI.SELF -> "GET /self"
        InternalRESTAPI.UPDATE_SELF -> "PUT /self %s"
    }
