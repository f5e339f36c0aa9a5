package com.galnorio.mistjuniperlibrary.initializer

import android.app.Activity
import com.dranotia.android.IndoorLocationManager
import com.galnorio.mistjuniperlibrary.handler.SDKCallbackHandler
import com.galnorio.mistjuniperlibrary.utility.MistJuniperUtility

/**
 * Starts the indoor location SDK with the token the engine set on MistJuniperUtility.
 */
class ServiceInitializer {
    fun startLocationService(activity: Activity) {
        val context = activity.applicationContext
        IndoorLocationManager.getInstance(context, MistJuniperUtility.sdkToken)
            .start(SDKCallbackHandler(context))
    }
}
