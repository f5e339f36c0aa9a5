package com.dranotia.android.data.model

/**
 * An outgoing frame, laid out by WebsocketHelper.specialAssemble.
 */
data class WebsocketPayload(
    val subject: WebsocketSubject,
    val version: Int = 1,
    val sla: Int = 0,
    val handle: Int = 0,
    val text: String
)
