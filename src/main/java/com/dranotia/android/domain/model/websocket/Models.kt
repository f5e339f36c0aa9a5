package com.dranotia.android.domain.model.websocket

import com.google.gson.annotations.SerializedName
import java.security.cert.Certificate

data class Site(val id: String = "", val name: String = "")

/**
 * A beacon device the cloud knows, placed on a map at x, y (metres).
 */
data class Device(
    val id: String = "",
    val type: String? = null,
    val uuid: String? = null,
    val major: Int? = null,
    val minors: List<Int> = emptyList(),
    @SerializedName("map_id") val mapId: String? = null,
    val x: Double = 0.0,
    val y: Double = 0.0
)

data class VirtualBeacon(
    val id: String = "",
    val name: String = "",
    @SerializedName("map_id") val mapId: String? = null,
    val x: Double = 0.0,
    val y: Double = 0.0
)

/**
 * A connection state; disconnections carry their reason and when they happened.
 */
data class WSConnection(
    val isConnected: Boolean = false,
    val disconnectionReason: DisconnectionReason? = null,
    val timestamp: Long = 0,
    val retryAfterMS: Long = 3000
)

/**
 * Each opened socket is a new value (identity equality), so a reconnection is seen again.
 */
class WebSocketOpenResponse(val cipherSuite: String = "", val certificate: Certificate? = null)
