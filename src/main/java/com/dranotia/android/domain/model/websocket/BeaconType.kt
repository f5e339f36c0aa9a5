package com.dranotia.android.domain.model.websocket

/**
 * value is matched exactly against Device.type.
 */
enum class BeaconType(val value: String) {
    /**
     * AP
     * { UUID, major, [minor] }
     */
    AP("ap"),

    /**
     * Legacy BLE beacons
     * { UUID, major, [minor] }
     */
    OLD("ble"),

    EDDYSTONE_UID("eddystone-uid"),
}
