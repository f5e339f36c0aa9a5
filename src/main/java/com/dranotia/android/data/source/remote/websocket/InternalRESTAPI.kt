/*
 * Names internal REST resources, each paired with the path string it sends.
 */
package com.dranotia.android.data.source.remote.websocket

enum class InternalRESTAPI(val value: String) {
    SITES_SEARCH("site-search"), MAPS("maps"), DEVICES("devices"), VIRTUAL_BEACONS("vbeacons"), SELF("self"), UPDATE_SELF("update_self")
}
