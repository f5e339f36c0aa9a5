package com.dranotia.android.data.model.request

import com.google.gson.annotations.SerializedName
import java.security.cert.X509Certificate

data class HelloAuthRequest(val id: String, val counter: Long, @SerializedName("QC") val qc: String)

data class AuthReplyRequest(@SerializedName("datetime_ns") val datetimeNs: Long, @SerializedName("RC") val rc: String)

data class EnrollmentRequest(val device_id: String)

/**
 * One OCRA computation: key K (hex), counter C, the two questions (Base64), password P,
 * session information S (hex) and time stamp T.
 */
data class OCRARequest(
    val key: String,
    val counter: Long,
    val question1: String,
    val question2: String,
    val password: String = "",
    val sessionInformation: String,
    val timeStamp: Long
)

/**
 * The session description both sides hash into S; entity says which side's view it is.
 */
data class SessionInformationRequest(
    val version: String = "2",
    val model: String = "android",
    val firmware: String = "1.0",
    val suite: String = "OCRA-1:HOTP-SHA256-0:C-QA128-PSHA256-S064-T1S",
    val id: String,
    val serverCertificate: X509Certificate,
    val cipherSuite: Int,
    val entity: String
)
