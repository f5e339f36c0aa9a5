package com.dranotia.android

import android.content.Context
import com.dranotia.android.domain.usecase.ServicesContainer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.wayfinding.Node
import com.dranotia.android.external.config.MistCallbacks
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.SharedPrefUtils
import com.dranotia.android.utils.changeClientName
import com.dranotia.android.utils.getClientName
import com.dranotia.android.utils.startSDK
import com.dranotia.android.utils.stopSDK
import com.dranotia.android.utils.constant.Environment
import java.lang.ref.WeakReference

/**
 * Singleton object, so getInstance returns this same object and all state here is shared across
 * the process.
 */
object IndoorLocationManager{
    private var contextWeakReference: WeakReference<Context>? = null
    private var sdkToken: String? = null
    internal var batteryUsage: BatteryUsage? = null
    /**
     * Gates getMistUUID and getWayFindingPathTo; while false, both skip the live services.
     */
    internal var isSDKStarted = false

    private var indoorLocationCallback: IndoorLocationCallback? = null
    var mistCallbacks= MistCallbacks()
    internal val log = MistLogger

    internal var environment: Environment? = null
    internal var services: ServicesContainer? = null

    var config:MistConfiguration?=null

    /**
     * Starts the SDK with the provided configuration.
     *
     * @param config The configuration to be used to start the SDK.
     */
    fun start(config: MistConfiguration) {
        this.startSDK(config)
    }

    /**
     * Stops the SDK.
     */
    fun stop() {
        this.stopSDK()
    }

    /**
     * Retrieves the Mist UUID from the session service, or from the saved preferences.
     *
     * @return The Mist UUID, or null if not found.
     */
    @JvmStatic
    fun getMistUUID(context: Context): String? {
        // The live session UUID wins only while started and non-null; otherwise the value saved in
        // preferences is returned.
        return if (isSDKStarted && services?.sessionService?.getClientUUID() != null) {
            services?.sessionService?.getClientUUID()!!
        } else {
            // Preferences need a context, so init must run before the read.
            SharedPrefUtils.init(context)
            SharedPrefUtils.getClientUUID()
        }
    }
    /**
     * Clears the saved UUID.
     */
    @JvmStatic
    fun clearSavedUUID(context: Context) {
        SharedPrefUtils.init(context)
        SharedPrefUtils.setClientUUID("")
    }
    /**
     * Finds and returns a wayfinding path to a specified destination.
     *
     * @param destination The destination position for the wayfinding path.
     * @return A list of nodes representing the wayfinding path to the destination, or null if SDK is not started.
     */
    fun getWayFindingPathTo(destination: Position): List<Node>? {
        // Logs an error and returns null when not started or when the callback manager is absent.
        return if (isSDKStarted && services?.centralService?.centralCallbackManager != null) {
            this.services!!.centralService.centralCallbackManager.getWayFindingPathTo(destination)
        } else {
            MistLogger.error("SDK is yet not started, please call start()")
            null
        }
    }
    /**
     * Saves the client information using the provided client name.
     *
     * @param clientName The name of the client.
     */
    fun saveClientInformation(clientName: String) {
        changeClientName(clientName)
    }
    /**
     * Retrieves the client information from the client service.
     */
    fun getClientInformation() {
        getClientName()
    }


    /**
     * Returns an instance of the IndoorLocationManager with the provided context and SDK token.
     *
     * @param context The Android context.
     * @param sdkToken The SDK token.
     * @return An instance of the IndoorLocationManager.
     */
    @JvmStatic
    fun getInstance(context: Context, sdkToken: String): IndoorLocationManager {
        this.contextWeakReference= WeakReference<Context>(context) // Wrap a potential memory leak with the weak reference
        this.sdkToken= sdkToken
        // Every call builds a fresh configuration from this context and token, replacing any
        // earlier one and its settings.
        config=MistConfiguration(context, sdkToken)
        return this
    }
    /**
     * Starts the SDK with the provided IndoorLocationCallback.
     *
     * @param indoorLocationCallback The callback to be used for indoor location updates.
     */
    fun start(indoorLocationCallback: IndoorLocationCallback) {
        // The callback is stored even when config is missing, so a later start(config) still
        // delivers to it.
        this.mistCallbacks.indoorLocationCallback=indoorLocationCallback
        if (config != null)
            start(config!!)
        else{
            // Without getInstance there is no config, so the error goes straight to the given
            // callback through both onError and onReceiveEvent.
            indoorLocationCallback.onError(
                ErrorType.getInstanceNotCalled,
                ErrorType.getInstanceNotCalled.message()
            )
            indoorLocationCallback.onReceiveEvent(MistEvent.OnError(ErrorType.getInstanceNotCalled))
        }
    }
    /**
     * Retrieves the client information and sets the provided ClientInformationCallback.
     *
     * @param clientInformationCallback The callback for client information.
     */
    fun getClientInformation(clientInformationCallback: ClientInformationCallback) {
        // If services are not yet set, the assignment is skipped silently but the lookup still
        // runs.
        services?.centralService?.centralCallbackManager?.mistCallbacks?.clientInformationCallback = clientInformationCallback
        getClientInformation()
    }
    /**
     * Saves the provided client name and sets the provided ClientInformationCallback.
     *
     * @param clientName The name of the client.
     * @param clientInformationCallback The callback for client information.
     */
    fun saveClientInformation(clientName: String, clientInformationCallback: ClientInformationCallback) {
        // If services are not yet set, the callback is dropped silently but the name change still
        // runs.
        services?.centralService?.centralCallbackManager?.mistCallbacks?.clientInformationCallback = clientInformationCallback
        saveClientInformation(clientName)
    }
    /**
     * Sets the IndoorLocationCallback.
     *
     * @param indoorLocationCallback The callback for indoor location updates.
     */
    fun setIndoorLocationCallback(indoorLocationCallback: IndoorLocationCallback?) {
        // Passing null clears the callback.
        this.mistCallbacks.indoorLocationCallback = indoorLocationCallback
    }
    /**
     * Sets the VirtualBeaconCallback.
     *
     * @param virtualBeaconCallback The callback for virtual beacon updates.
     */
    fun setVirtualBeaconCallback(virtualBeaconCallback: VirtualBeaconCallback?) {
        this.mistCallbacks.virtualBeaconCallback = virtualBeaconCallback
    }
    /**
     * Sets the ZoneCallback.
     *
     * @param zoneCallback The callback for zone updates.
     */
    fun setZoneCallback(zoneCallback: ZoneCallback?) {
        this.mistCallbacks.zoneCallback = zoneCallback
    }
    /**
     * Sets the MapsListCallback.
     *
     * @param mapCallback The callback for maps list updates.
     */
    fun setMapsListCallback(mapCallback: MapsListCallback?) {
        this.mistCallbacks.mapsListCallback = mapCallback
    }

    /**
     * This value takes precedence over the configuration's battery usage in getBatteryUsage.
     */
    fun setBatteryUsage(batteryUsage: BatteryUsage) {
        this.batteryUsage=batteryUsage
    }

    fun getBatteryUsage():BatteryUsage{
        // Precedence: explicit setBatteryUsage value, then the configuration's, then
        // HIGH_BATTERY_USAGE_HIGH_ACCURACY.
        return (batteryUsage
            ?: if (config!=null)
                config!!.batteryUsage
            else
                BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY)
    }



}
