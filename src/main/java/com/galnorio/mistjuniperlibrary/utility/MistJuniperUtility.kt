package com.galnorio.mistjuniperlibrary.utility

object MistJuniperUtility {
    /**
     * Process-wide mutable flag that defaults to true and can be changed by any caller.
     */
    var useUnity=true

    /**
     * The SDK token the engine sets before MistJuniperBridge.init().
     */
    var sdkToken = ""

    /**
     * Where SDKCallbackHandler sends a GET on each zone event.
     */
    var zoneEventURL = "http://192.168.1.104:30100/example/example1"
}
