/*
 * Holds the settings the SDK is set up with: a context, a token, an optional client id, logging
 * options and a battery mode. The context, token, client id and battery mode are internal to the
 * module. Only the log level and the log switch can be read or changed from outside it.
 */
package com.dranotia.android.external.config

import android.content.Context
import com.dranotia.android.BatteryUsage
import java.lang.ref.WeakReference

class MistConfiguration(context: Context,
                        token: String,
                        clientUUID: String = "",
                        logLevel: LogLevel = LogLevel.INFO,
                        enableLog: Boolean = false,
                        batteryUsage: BatteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY) {
    /**
     * Held weakly, so the context can still be garbage-collected; get() then returns null.
     */
    internal var context: WeakReference<Context>
    internal var token: String
    internal var clientUUID: String
    internal var batteryUsage: BatteryUsage
    var logLevel: LogLevel
    var enableLog: Boolean

    init {
        this.token = token
        this.context = WeakReference(context)
        this.clientUUID = clientUUID
        this.batteryUsage = batteryUsage
        this.logLevel = logLevel
        this.enableLog = enableLog
    }
}
