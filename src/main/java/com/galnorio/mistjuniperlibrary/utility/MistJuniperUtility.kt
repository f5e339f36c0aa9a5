package com.galnorio.mistjuniperlibrary.utility

object MistJuniperUtility {
    /**
     * Process-wide mutable flag that defaults to true and can be changed by any caller.
     */
    var useUnity=true
}
