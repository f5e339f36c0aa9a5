/*
 * Gives each websocket subject constant the string value it carries.
 */
package com.dranotia.android.data.model

enum class WebsocketSubject(val value: String) {
    GET_TIME("get-time"),
    PONG("pong"),
    EP_AUTH("ep-auth"),
    EP_REST("ep-rest"),
    EP_REQ("ep-req"),
    EP_CLIENT_MSG("ep-client-msg"),
    CLOSING("closing-because")
}
