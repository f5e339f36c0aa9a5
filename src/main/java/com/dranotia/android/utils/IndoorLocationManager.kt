/*
 * Starts, stops and queries the SDK through IndoorLocationManager. startSDK validates the token,
 * picks the environment and replaces any running ServicesContainer. Client name requests go
 * through only when the SDK is started and connected; otherwise they report notConnected.
 */
package com.dranotia.android.utils

import com.dranotia.android.ErrorType
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.domain.usecase.ServicesContainer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.external.config.reportError
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.findBy
import com.dranotia.android.utils.constant.initialChar

/**
 * Applies the configuration, picks the environment from the token's first character and starts
 * the services.
 */
fun IndoorLocationManager.startSDK(config: MistConfiguration) {
    // Logging settings apply even when the start fails below.
    MistLogger.loggable = config.enableLog
    MistLogger.logLevel = config.logLevel
    config.batteryUsage = getBatteryUsage()
    // An empty token fails here, before its first character is indexed.
    if (config.token.isEmpty()) {
        mistCallbacks.reportError(ErrorType.invalidToken)
        return
    }
    val environment = Environment::initialChar.findBy(config.token[0])
    if (environment == null) {
        mistCallbacks.reportError(ErrorType.hostEnvironmentIsNil)
        return
    }
    this.environment = environment
    // Any previous container is stopped first, so two never run at once.
    services?.stop()
    services = ServicesContainer(config, environment, mistCallbacks).also { it.start() }
    isSDKStarted = true
}

fun IndoorLocationManager.stopSDK() {
    services?.stop()
    isSDKStarted = false
}

/**
 * Asks the cloud to rename the client; the answer reaches the ClientInformationCallback.
 */
fun IndoorLocationManager.changeClientName(clientName: String) {
    clientRequest { it.epRestService.updateSelf(clientName) }
}

fun IndoorLocationManager.getClientName() {
    clientRequest { it.epRestService.getSelf() }
}

private fun IndoorLocationManager.clientRequest(request: (ServicesContainer) -> Unit) {
    val services = services
    // Connected is read from the latest websocket state, which the shown code sets to connected
    // only after authentication.
    if (isSDKStarted && services != null && services.epDataFlow.wsConnectionFlow.value.isConnected) {
        request(services)
    } else {
        mistCallbacks.reportError(ErrorType.notConnected)
    }
}
