/*
 * Lists the five TLS cipher suites offered when opening the secure socket, and maps each suite's
 * name to a fixed integer code.
 */
package com.dranotia.android.data.source.remote.websocket

import okhttp3.CipherSuite

internal object MistSSLCipherSuite {
    internal fun getCipherSuites(): Array<CipherSuite> = // CipherSuite which needs to be set to establish SSL Socket Layer
        arrayOf(
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
        )

    internal fun getCipher(cipherString: String?): Int {
        // Matching is exact and case-sensitive against the five names in getCipherSuites. Any
        // other string, or null, throws an Exception that names it.
        return when (cipherString) {
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" -> 49195
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384" -> 49196
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" -> 49199
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" -> 49200
            "TLS_RSA_WITH_AES_128_CBC_SHA" -> 47
            else -> throw Exception(String.format("Unsupported SSL Ciper Suite %s", cipherString))
        }
    }
}
