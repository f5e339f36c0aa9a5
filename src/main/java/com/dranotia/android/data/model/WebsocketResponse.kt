package com.dranotia.android.data.model

/**
 * An incoming frame parsed by WebsocketHelper.parseWebsocketResponse. The defaults make the
 * empty value that the listener's state flows start with. Each frame is a new value (identity
 * equality), so a state flow delivers a frame equal to the last one again.
 */
class WebsocketResponse(
    val messageType: String = "",
    val version: Char = '\u0000',
    val sla: Char = '\u0000',
    val handle: Int = 0,
    val data: String = ""
) {
    fun isEmpty(): Boolean = messageType.isEmpty() && data.isEmpty()
}
