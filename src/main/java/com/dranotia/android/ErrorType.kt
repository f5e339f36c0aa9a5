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
