package com.dranotia.android.utils

import android.net.ProxyInfo
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.charset.Charset

object Utility {
    private const val HEX_UPPER = "0123456789ABCDEF"
    private const val HEX_LOWER = "0123456789abcdef"

    fun utf8Charset(): Charset = Charsets.UTF_8

    fun bytesToHex(bytes: ByteArray): String = toHex(bytes, HEX_UPPER)

    fun bytesToHexLC(bytes: ByteArray): String = toHex(bytes, HEX_LOWER)

    private fun toHex(bytes: ByteArray, digits: String): String {
        val hex = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            val value = byte.toInt() and 0xff
            hex.append(digits[value shr 4]).append(digits[value and 0x0f])
        }
        return hex.toString()
    }

    /**
     * The Eddystone namespace of an org's beacons: the org id's first four UUID groups without
     * hyphens, lower case (20 hex digits).
     */
    fun getOrgNamespace(orgId: String): String =
        orgId.split("-").take(4).joinToString("").lowercase()

    /**
     * The system's HTTP proxy, or null when none is set.
     */
    fun getProxyInfo(): ProxyInfo? {
        val host = System.getProperty("http.proxyHost")
        if (host.isNullOrEmpty()) return null
        val port = System.getProperty("http.proxyPort")?.toIntOrNull() ?: 80
        val exclusions = System.getProperty("http.nonProxyHosts")?.split("|")?.filter { it.isNotEmpty() } ?: emptyList()
        return ProxyInfo.buildDirectProxy(host, port, exclusions)
    }

    /**
     * True when a proxy is set and host is not in its exclusion list ("*.example" style entries
     * match by suffix).
     */
    fun isValidForProxy(host: String, proxyInfo: ProxyInfo?): Boolean {
        if (proxyInfo?.host.isNullOrEmpty()) return false
        return proxyInfo!!.exclusionList.none { excluded ->
            if (excluded.startsWith("*")) host.endsWith(excluded.substring(1)) else host == excluded
        }
    }

    fun getProxy(proxyInfo: ProxyInfo?): Proxy? =
        proxyInfo?.host?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(it, proxyInfo.port)) }
}
