package com.dranotia.android.data.model

import com.google.gson.annotations.SerializedName
import java.security.cert.X509Certificate

/**
 * The four values of the mutual OCRA challenge: the client's and server's questions and responses.
 */
data class MutualChallengeResponse(
    var qc: String = "",
    var qs: String = "",
    var rs: String = "",
    var rc: String = ""
)

/**
 * The server's answer to the hello (EP_AUTH) message.
 */
data class HelloAuthResponse(
    val version: Int = 0,
    @SerializedName("RS") val rs: String? = null,
    val suite: String? = null,
    @SerializedName("datetime_ns") val datetimeNs: Long = 0,
    @SerializedName("QS") val qs: String? = null
)

/**
 * Everything OCRA.isAuthenticatedFromClientSide needs to check the server and answer it.
 * cipherSuite is the number MistSSLCipherSuite.getCipher gives for the negotiated suite.
 */
data class OCRAAuthorizationPayload(
    val mrc: MutualChallengeResponse,
    val helloAuthResponse: HelloAuthResponse,
    val clientSecret: String,
    val id: String,
    val cipherSuite: Int,
    val serverCertificate: X509Certificate,
    val counter: Long
)
