/*
 * Builds the parts of the mutual challenge-response handshake: a random challenge, a one-line
 * session description, and an issuer check between two certificates. OCRA passes the session line
 * through getSHA256Hash, which returns 64 lowercase hex characters, before adding it to the signed
 * message.
 */
package com.dranotia.android.data.source.remote.websocket

import com.google.common.hash.Hashing
import com.dranotia.android.data.model.request.SessionInformationRequest
import com.dranotia.android.utils.Utility
import java.security.SecureRandom
import java.security.cert.X509Certificate
import kotlin.text.Charsets

object HandshakeUtils {

    private const val ALPHA_NUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789"

    private val secureRandom = SecureRandom()

    fun getSVersion2(sessionInformationRequest: SessionInformationRequest): String {
        // The certificate's DER bytes become lowercase hex; a null encoding leaves the Cert field
        // empty.
        val certHex = sessionInformationRequest.serverCertificate.encoded?.let {
            Utility.bytesToHexLC(it)
        } ?: ""
        return "START, Version ${sessionInformationRequest.version}, ID ${sessionInformationRequest.id}, Model ${sessionInformationRequest.model}, Firmware ${sessionInformationRequest.firmware}, Suite ${sessionInformationRequest.suite}, Cert $certHex, CipherSuite ${sessionInformationRequest.cipherSuite}, Entity ${sessionInformationRequest.entity}, END"
    }

    fun getSHA256Hash(string: String):String = Hashing.sha256().hashString(string, Charsets.UTF_8).toString()

    /**
     * Challenge length is 44 and takes the shape of the following,
     * FxYt9cQqCNv1SH8ndtcR1OPmv1YpxxsslaLPKlmPOSo=
     */
    fun getChallenge(): String {
        var secret = ""
        repeat(43) {
            // Each draw picks one of 62 letters or digits, and the final '=' makes 44 characters
            // of valid Base64 that decode to 32 bytes.
            secret += ALPHA_NUMERIC[secureRandom.nextInt(ALPHA_NUMERIC.length)]
        }
        return "$secret="
    }

    fun isCertificateMatching(serverCertificate:X509Certificate, clientCertificate: X509Certificate):Boolean {
        val serverIssuer = serverCertificate.issuerX500Principal.name
        val clientIssuer = clientCertificate.issuerX500Principal.name
        // Each comma-separated part of the client issuer must appear somewhere in the server
        // issuer. For example, "CN=A,O=B" checks "CN=A" and "O=B".
        val clientIssuerList = clientIssuer.split(",").lastNonEmptyStrings()
        clientIssuerList.forEach { issuerName ->
            if(!serverIssuer.contains(issuerName)) { return false  }
        }
        return true
    }

    private fun List<String>.lastNonEmptyStrings():List<String>{
        var endIndex = this.size - 1
        // Only trailing empty entries are dropped, so ["a","","b",""] becomes ["a","","b"], and an
        // all-empty list gives an empty result.
        while (endIndex >= 0 && this[endIndex].isEmpty()) {
            endIndex--
        }
        return if (endIndex < 0) emptyList() else this.subList(0, endIndex + 1)
    }
}
