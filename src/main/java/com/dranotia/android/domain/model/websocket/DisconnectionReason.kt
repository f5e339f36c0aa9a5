/*
 * Disconnection causes; shouldRetry decides whether shouldReconnect may ever allow a retry.
 */
package com.dranotia.android.domain.model.websocket

enum class DisconnectionReason(val shouldRetry: Boolean, var code: Int = 0, var reason: String = "") {
    AUTH_FAILURE(false),
    SERVER_OVERLOADED(true),
    GENERAL_DISCONNECTION(true),
    GENERAL_FAILURE(true)
}
