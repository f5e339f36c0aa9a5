/*
 * Allows a reconnect only when disconnected, when the reason doesn't forbid retry (a null reason
 * allows it), and after timestamp plus retryAfterMS.
 */
package com.dranotia.android.domain.model.websocket

fun WSConnection.shouldReconnect(): Boolean {
    if(isConnected) return false
    if(disconnectionReason?.shouldRetry == false) return false
    return System.currentTimeMillis() > timestamp + retryAfterMS
}

fun WSConnection.remainingBackOffTime(): Long {
    return timestamp + retryAfterMS - System.currentTimeMillis()
}
