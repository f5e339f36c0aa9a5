/*
 * Sealed, so a when over MistEvent can cover every case without an else branch. Each case wraps
 * the arguments of a matching callback method, but OnError carries only the error type and no
 * message.
 */
package com.dranotia.android

import com.dranotia.android.domain.model.websocket.VirtualBeacon

/**
 * Events delivered to IndoorLocationCallback.onReceiveEvent.
 */
sealed class MistEvent {
    data class OnError(val error: ErrorType) : MistEvent()
    data class OnRangeVirtualBeacon(val virtualBeacon: VirtualBeacon, val distance: Double) : MistEvent()
    data class OnUpdateVirtualBeaconList(val virtualBeacons: List<VirtualBeacon>) : MistEvent()
    data class OnEnterZone(val zoneName: String) : MistEvent()
    data class OnExitZone(val zoneName: String) : MistEvent()
}
