/*
 * Declares the listener interfaces through which location, map, event, virtual beacon, zone, map
 * list and client name updates reach an app. Only IndoorLocationCallback.onError has a default,
 * empty body, so every other method must be implemented.
 */
package com.dranotia.android

import com.dranotia.android.domain.model.websocket.VirtualBeacon

/**
 * Location, map, event and error callbacks; onError may be skipped by an implementer.
 */
interface IndoorLocationCallback {
    fun onRelativeLocationUpdated(relativeLocation: MistPoint?)
    fun onMapUpdated(map: MistMap?)
    fun onReceiveEvent(event: MistEvent)
    fun onError(errorType: ErrorType, errorMessage: String) {}
}

interface VirtualBeaconCallback {
    fun didRangeVirtualBeacon(virtualBeacon: VirtualBeacon, distance: Double)
    fun onVirtualBeaconListUpdated(virtualBeacons: List<VirtualBeacon>)
}

/**
 * Zone entries and exits arrive as zone names only, with no map or position.
 */
interface ZoneCallback {
    fun onEnterZone(zoneName: String)
    fun onExitZone(zoneName: String)
}

interface MapsListCallback {
    fun onMapsListUpdated(maps: List<MistMap>)
}

/**
 * clientName is nullable, so an implementer must handle a client that has no name.
 */
interface ClientInformationCallback {
    fun onClientInformationUpdated(clientName: String?)
}
