package com.dranotia.android.external.config

import com.dranotia.android.ClientInformationCallback
import com.dranotia.android.ErrorType
import com.dranotia.android.IndoorLocationCallback
import com.dranotia.android.MapsListCallback
import com.dranotia.android.MistEvent
import com.dranotia.android.VirtualBeaconCallback
import com.dranotia.android.ZoneCallback
import com.dranotia.android.message

/**
 * The callbacks the app has set; IndoorLocationManager hands this one object to the services.
 */
class MistCallbacks {
    var indoorLocationCallback: IndoorLocationCallback? = null
    var virtualBeaconCallback: VirtualBeaconCallback? = null
    var zoneCallback: ZoneCallback? = null
    var mapsListCallback: MapsListCallback? = null
    var clientInformationCallback: ClientInformationCallback? = null
}

/**
 * Reports an error through both onError and onReceiveEvent(OnError).
 */
internal fun MistCallbacks.reportError(errorType: ErrorType) {
    indoorLocationCallback?.onError(errorType, errorType.message())
    indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(errorType))
}
