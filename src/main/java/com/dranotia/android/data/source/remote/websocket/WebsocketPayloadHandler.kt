/*
 * Builds the framed byte messages for the handshake and for later requests, all through
 * WebsocketHelper.specialAssemble. The shared MutualChallengeResponse carries state between steps.
 * The hello payload stores the new challenge in qc for OCRA to use. The reply sends the rc that
 * OCRA sets only after the server's response verifies, so the hello must come first.
 */
package com.dranotia.android.data.source.remote.websocket

import com.google.gson.Gson
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.WebsocketPayload
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.model.request.AuthReplyRequest
import com.dranotia.android.data.model.request.HelloAuthRequest

object WebsocketPayloadHandler {

    fun getHelloAuthPayload(id: String, counter: Long, mrc: MutualChallengeResponse): ByteArray {
        mrc.qc = HandshakeUtils.getChallenge()
        val authRequest = Gson().toJson(HelloAuthRequest(id = id, counter = counter, qc = mrc.qc))
        return WebsocketHelper.specialAssemble(WebsocketPayload(WebsocketSubject.EP_AUTH, text = authRequest))
    }

    fun getAuthReplyPayload(mrc: MutualChallengeResponse, nextDateTime: Long): ByteArray {
        val rc = Gson().toJson(AuthReplyRequest(datetimeNs = nextDateTime, rc = mrc.rc))
        return WebsocketHelper.specialAssemble(WebsocketPayload(WebsocketSubject.EP_AUTH, text = rc))
    }

    fun getEPRestPayload(handle: Int, text: String): ByteArray = WebsocketHelper.specialAssemble(WebsocketPayload(WebsocketSubject.EP_REST, handle = handle, text = text))
    /**
     * Only this EP_REQ subject has its text compressed by specialAssemble; EP_REST text is sent as
     * plain UTF-8.
     */
    fun getEPRequestPayload(handle: Int, text: String): ByteArray = WebsocketHelper.specialAssemble(WebsocketPayload(WebsocketSubject.EP_REQ, handle = handle, text = text))
}
