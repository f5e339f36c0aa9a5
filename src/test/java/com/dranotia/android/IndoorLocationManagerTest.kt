/*
 * Tests IndoorLocationManager's global entry points without a server. It covers the errors from
 * calling start before getInstance or with an unknown environment character, reading and clearing
 * the saved device id, and which battery-usage setting wins. RecordingCallback, which the other
 * test classes also use, collects every callback. Each test first stops the SDK and nulls its
 * shared fields, so no state carries over between tests.
 */
package com.dranotia.android

import android.bluetooth.le.ScanSettings
import org.robolectric.RuntimeEnvironment
import com.dranotia.android.domain.usecase.ble.BLEListener
import com.dranotia.android.domain.usecase.ble.RealBLEScanner
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.external.config.MistConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Records everything the SDK reports.
 */
class RecordingCallback : IndoorLocationCallback {
    /**
     * These lists are filled from SDK threads; each override appends under this object's lock, and
     * readers such as LocationTest lock the same object.
     */
    val errors = mutableListOf<Pair<ErrorType, String>>()
    val events = mutableListOf<MistEvent>()
    val locations = mutableListOf<MistPoint?>()
    val maps = mutableListOf<MistMap?>()
    override fun onRelativeLocationUpdated(relativeLocation: MistPoint?) { synchronized(this) { locations += relativeLocation } }
    override fun onMapUpdated(map: MistMap?) { synchronized(this) { maps += map } }
    override fun onReceiveEvent(event: MistEvent) { synchronized(this) { events += event } }
    override fun onError(errorType: ErrorType, errorMessage: String) { synchronized(this) { errors += errorType to errorMessage } }
}

@RunWith(RobolectricTestRunner::class)
class IndoorLocationManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // Stopping first and then clearing the globals means a test cannot inherit a config or
        // battery setting from an earlier one.
        IndoorLocationManager.stop()
        IndoorLocationManager.services = null
        IndoorLocationManager.config = null
        IndoorLocationManager.batteryUsage = null
    }

    @Test
    fun startBeforeGetInstanceReportsGetInstanceNotCalled() {
        val callback = RecordingCallback()
        IndoorLocationManager.start(callback)
        // The error comes with a matching OnError event, and nothing else is reported.
        assertEquals(listOf(ErrorType.getInstanceNotCalled to "getInstance() method not called."), callback.errors)
        assertEquals(listOf<MistEvent>(MistEvent.OnError(ErrorType.getInstanceNotCalled)), callback.events)
    }

    @Test
    fun savedUUIDIsReadAndCleared() {
        // Written straight into the preferences file and key the SDK reads, so getMistUUID is
        // tested without enrolling.
        context.getSharedPreferences("mist-core-sdk", 0).edit().putString("mist-uuid", "saved-id").commit()
        assertEquals("saved-id", IndoorLocationManager.getMistUUID(context))
        IndoorLocationManager.clearSavedUUID(context)
        assertEquals("", IndoorLocationManager.getMistUUID(context))
    }

    @Test
    fun batteryUsagePrecedenceSetsTheScanMode() {
        // With no config and nothing set, the default is high battery usage with high accuracy.
        assertEquals(BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY, IndoorLocationManager.getBatteryUsage())
        IndoorLocationManager.getInstance(context, "")
        IndoorLocationManager.config!!.batteryUsage = BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY
        assertEquals(BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY, IndoorLocationManager.getBatteryUsage())

        // Set on the manager after the config exists; start copies it into the config, replacing
        // the LOW value set above.
        IndoorLocationManager.setBatteryUsage(BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY)
        val callback = RecordingCallback()
        // An empty token stops the start after the configuration took the battery setting.
        IndoorLocationManager.start(callback)
        val config: MistConfiguration = IndoorLocationManager.config!!
        assertEquals(BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY, config.batteryUsage)
        assertEquals(ErrorType.invalidToken, callback.errors.single().first)
        val scanner = RealBLEScanner(config, object : BLEListener {
            override fun onBLEScanResult(genericBeacon: GenericBeacon?) {}
        })
        // The medium setting maps to the balanced scan mode.
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, scanner.setting.scanMode)
    }

    @Test
    fun unknownEnvironmentCharacterReportsHostEnvironmentIsNil() {
        val callback = RecordingCallback()
        IndoorLocationManager.getInstance(context, "Zunknown").start(callback)
        assertEquals(listOf(ErrorType.hostEnvironmentIsNil to "Host environment is nil."), callback.errors)
        // The failed start leaves no services behind.
        assertNull(IndoorLocationManager.services)
    }
}
