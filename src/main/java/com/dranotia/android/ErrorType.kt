package com.dranotia.android

/**
 * Represents the types of errors that can occur in the Mist SDK.
 */
enum class ErrorType {
    /**
     * Missing URL.
     */
    missingURL,

    /**
     * JSON encoding failed.
     */
    jsonEncodingFailed,

    /**
     * Custom encoding failed.
     */
    customeEncodingFailed,

    /**
     * Invalid token.
     */
    invalidToken,

    /**
     * Invalid request.
     */
    invalidRequest,

    /**
     * Host environment is nil.
     */
    hostEnvironmentIsNil,

    /**
     * Unknown host.
     */
    unknownHost,

    /**
     * Value is missing.
     */
    valueIsMissing,

    /**
     * Not connected.
     */
    notConnected,

    /**
     * Map data is not available.
     */
    mapDataNotAvailable,

    /**
     * Client information callback is missing.
     */
    clientInformationCallbackMissing,

    /**
     * getInstance() method not called.
     */
    getInstanceNotCalled,

    /**
     * JMAP configuration is missing.
     */
    jmapConfigMissing,

    /**
     * Failed to enroll.
     */
    failedToEnroll,

    /**
     * No Bluetooth found.
     */
    noBleFound
}

/**
 * The human readable text of each error, as documented on its constant.
 */
fun ErrorType.message(): String =
    when (this) {
        ErrorType.missingURL -> "Missing URL."
        ErrorType.jsonEncodingFailed -> "JSON encoding failed."
        ErrorType.customeEncodingFailed -> "Custom encoding failed."
        ErrorType.invalidToken -> "Invalid token."
        ErrorType.invalidRequest -> "Invalid request."
        ErrorType.hostEnvironmentIsNil -> "Host environment is nil."
        ErrorType.unknownHost -> "Unknown host."
        ErrorType.valueIsMissing -> "Value is missing."
        ErrorType.notConnected -> "Not connected."
        ErrorType.mapDataNotAvailable -> "Map data is not available."
        ErrorType.clientInformationCallbackMissing -> "Client information callback is missing."
        ErrorType.getInstanceNotCalled -> "getInstance() method not called."
        ErrorType.jmapConfigMissing -> "JMAP configuration is missing."
        ErrorType.failedToEnroll -> "Failed to enroll."
        ErrorType.noBleFound -> "No Bluetooth found."
    }
