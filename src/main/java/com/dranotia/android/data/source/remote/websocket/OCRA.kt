package com.dranotia.android.data.source.remote.websocket

import android.util.Base64
import com.dranotia.android.data.model.OCRAAuthorizationPayload
import com.dranotia.android.data.model.request.Entity
import com.dranotia.android.data.model.request.OCRARequest
import com.dranotia.android.data.model.request.SessionInformationRequest
import com.dranotia.android.utils.Utility
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The OCRA (OATH Challenge-Response Algorithm) is implemented how EP requests to retrieve OCRA.
 * It is implemented to guarantee that both sides have the same certs for OCRA. Requester includes their certificate
 * and server will verify.
 */
object OCRA {

    private const val OCRA_PADDING = "010000000"
    private const val FORMAT_KEY = "%02x"
    private const val MAC_ALGORITHM = "HmacSHA256"
    private const val EVEN_LENGTH_MSG = "Must have an even length"

    fun isAuthenticatedFromClientSide(payload: OCRAAuthorizationPayload): Boolean {
        // R, RS is the message from the server to be verified
        payload.mrc.rs = payload.helloAuthResponse.rs.toString()

        // S, QS is the message to be received by the server
        payload.mrc.qs = payload.helloAuthResponse.qs.toString()

        // This OCRA secret is how EP retrieves an OCRA from messages. If the secret (password pre-SHA256) is smaller
        // than 256 bit SHA needs to be taken. Note: EP interprets the secret, K as byte[]!!
        // K, Secret is either a hexadecimal string of at least 32 bytes or the SHA-256 hash of the secret
        val clientSecret = if (payload.clientSecret.length / 2 >= 32) payload.clientSecret else HandshakeUtils.getSHA256Hash(payload.clientSecret)

        //S-Version is how EP logs own certs.
        val sVersion2 = HandshakeUtils.getSVersion2(SessionInformationRequest(id = payload.id, cipherSuite = payload.cipherSuite, serverCertificate = payload.serverCertificate, entity = Entity.SERVER.value))

        val ocraResponse = generateOCRA(OCRARequest(clientSecret, payload.counter, payload.mrc.qc, payload.mrc.qs, sessionInformation = HandshakeUtils.getSHA256Hash(sVersion2), timeStamp = payload.helloAuthResponse.datetimeNs))

        // RS must be the whole OCRA response, byte for byte (Base64 is case-sensitive), line ends aside
        return if (MessageDigest.isEqual(payload.mrc.rs.trim().toByteArray(), ocraResponse.trim().toByteArray())) {
            val sVersion2A = HandshakeUtils.getSVersion2(SessionInformationRequest(id = payload.id, cipherSuite = payload.cipherSuite, serverCertificate = payload.serverCertificate, entity = Entity.CLIENT.value))

            // RC is the OCRA over the client session information, with the questions swapped
            val ocraToReply = generateOCRA(OCRARequest(clientSecret, payload.counter, payload.mrc.qs, payload.mrc.qc, sessionInformation = HandshakeUtils.getSHA256Hash(sVersion2A), timeStamp = payload.helloAuthResponse.datetimeNs))
            payload.mrc.rc = ocraToReply.replace(" ", "")
            true
        } else false
    }

    private fun generateOCRA(ocraRequest: OCRARequest): String {
        // counter converted to hex
        val counterInHex = String.format(FORMAT_KEY, ocraRequest.counter)

        // the fixed padding is prefixed to the counter in hex
        val suite = OCRA_PADDING + counterInHex
        val suiteLength = suite.length
        val message = StringBuilder(suite)
        val qc = Base64.decode(ocraRequest.question1, Base64.DEFAULT)

        message.append(Utility.bytesToHexLC(qc))
        val qs: ByteArray = Base64.decode(ocraRequest.question2, Base64.DEFAULT)

        message.append(Utility.bytesToHexLC(qs))
        // the questions are zero-padded to 128 bytes
        val padding = (message.length - suiteLength) / 2
        if (padding < 128) {
            repeat(128 - padding) {
                message.append(String.format(FORMAT_KEY, 0))
            }
        }

        message.append(ocraRequest.password)

        message.append(ocraRequest.sessionInformation)
        message.append(String.format(FORMAT_KEY, ocraRequest.timeStamp))
        return hmacDigest(message.toString(), ocraRequest.key)
    }

    /**
     * Turns the OCRA K secret into a byte array and creates a SecretKeySpec to sign the message
     * with HmacSHA256
     *
     * @param msg Hex encoded message to sign
     * @param keyString Hex encoded key to create the hash with
     * @return Base64 encoded OCRA String
     */
    private fun hmacDigest(msg: String, keyString: String): String {
        val key = decodeHex(keyString)
        val signingKey = SecretKeySpec(key, MAC_ALGORITHM)
        val mac = Mac.getInstance(MAC_ALGORITHM)
        mac.init(signingKey)
        val rawHmac = mac.doFinal(decodeHex(msg))
        return Base64.encodeToString(rawHmac, Base64.DEFAULT)
    }

    private fun decodeHex(hex: String): ByteArray {
        require(hex.length % 2 == 0) { EVEN_LENGTH_MSG }
        return hex.chunked(2).map { byte -> byte.toInt(16).toByte() }.toByteArray()
    }
}
