/*
 * Two connection states, each exposing whether it counts as connected.
 */
package com.dranotia.android

enum class ConnectionStatus(private val isConnected: Boolean = false){
    CONNECTED(true), DISCONNECTED(false);
    fun isConnected() = isConnected
}
