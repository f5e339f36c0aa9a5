package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.WebsocketPayload
import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.utils.DataCompressor
import com.dranotia.android.utils.Utility
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * The websocket message format directed from the server and to the server is the same,
 * and allow the server to determine further actions to take.
 * <p>
 * The format takes the following form,
 * 1 byte version
 * 1 byte sla
 * 1 byte string length
 * n byte string
 * 1 byte handle
 * n byte data
 */
object WebsocketHelper {

    private const val VERSION = "version"
    private const val RS = "RS"
    private const val SUITE = "suite"
    private const val DATE_TIME_NS = "datetime_ns"
    private const val QS = "QS"
    private const val UNAUTHENTICATED = "unauthenticated EP"

    // Handle of the last EP_REQ message received
    private var responseHandle = 0

    /**
     * Checks whether the response reports an unauthenticated endpoint.
     *
     * @param websocketResponse WebSocketMessage to be passed in to be checked
     * @return true if the response indicates an unauthenticated endpoint
     */
    fun isUnauthenticated(websocketResponse: WebsocketResponse): Boolean =
        websocketResponse.data.contains(UNAUTHENTICATED)

    fun isHelloResponse(websocketResponse: WebsocketResponse): Boolean = JSONObject(websocketResponse.data).run {
        has(VERSION) && has(RS) && has(SUITE) && has(DATE_TIME_NS) && has(QS)
    }

    /**
     * Command entry point for all websocket messages to get assembled into bytes to be sent to the server
     * If subject is EP_REQ the text payload is compressed
     *
     * @param websocketPayload payload to assemble
     * @return byteArray of data.
     */
    fun specialAssemble(websocketPayload: WebsocketPayload): ByteArray {
        val messageStream = ByteArrayOutputStream()
        messageStream.write(websocketPayload.version)
        messageStream.write(websocketPayload.sla)
        messageStream.write(websocketPayload.subject.value.length)
        messageStream.write(websocketPayload.subject.value.toByteArray(Utility.utf8Charset()))
        messageStream.write(websocketPayload.handle)
        if (websocketPayload.subject == WebsocketSubject.EP_REQ)
            messageStream.write(DataCompressor.getCompressedStream(websocketPayload.text))
        else messageStream.write(websocketPayload.text.toByteArray(Utility.utf8Charset()))
        return messageStream.toByteArray()
    }

    fun parseWebsocketResponse(blob: ByteBuffer): WebsocketResponse {
        var i = 0
        val bytes = blob.array()
        val version = (bytes[i++].toInt() and 0xff).toChar()
        val sla = (bytes[i++].toInt() and 0xff).toChar()
        val stringSize = bytes[i++].toInt() and 0xff
        val messageTypeBytes = ByteArray(stringSize)
        for(idx in 0 until stringSize) {
            messageTypeBytes[idx] = bytes[i++]
        }
        val messageType = String(messageTypeBytes, Utility.utf8Charset())
        val handle = (bytes[i++].toInt() and 0xff).toChar()
        if (messageType.equals(WebsocketSubject.EP_REQ.value, true)) {
            responseHandle = handle.code
        }
        val dataSize = bytes.size - i
        val dataArray = ByteArray(dataSize)

        for(idx in 0 until dataSize) {
            dataArray[idx] = bytes[i + idx]
        }
        return WebsocketResponse(messageType = messageType, version = version, sla = sla, handle = handle.code, data = String(dataArray, Utility.utf8Charset()))
    }
}
