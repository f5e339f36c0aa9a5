/*
 * Scans for Bluetooth LE advertisements carrying the Eddystone service, decodes UID frames into
 * GenericBeacon values and hands each one to bleListener. startScan registers an adapter-state
 * receiver, fetches the LE scanner if it is missing, builds a fresh ScanCallback and starts the
 * scan only when a context exists and PermissionChecker passes. Results flow from the callback
 * through processPayload to the listener. The receiver calls startScan again on STATE_ON, so
 * scanning resumes after Bluetooth comes back on, until stopScan unregisters it. isScanningStarted
 * is shared by the callback, the receiver, startScan and stopScan, and backs isScanning.
 */
package com.dranotia.android.domain.usecase.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import com.dranotia.android.BatteryUsage
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility
import java.util.Locale

class RealBLEScanner(
    val config: MistConfiguration,
    val bleListener: BLEListener
) : BLEScanner {

    private var callback: ScanCallback? = null
    /**
     * Construction needs config.context to still yield a context; with none, the cast to
     * BluetoothManager throws.
     */
    private val bluetoothManager: BluetoothManager =
        config.context.get()?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
    /**
     * The adapter gives no LE scanner while Bluetooth is off, so this may start null and is
     * fetched again in startScan.
     */
    private var bluetoothScanner = bluetoothAdapter.bluetoothLeScanner

    private var isScanningStarted = false
    private var isReceiverRegistered = false
    private var genericBeacon: GenericBeacon? = null
    private var scanFailedType: ScanFailedType? = null
    /**
     * Computed once at construction from config.batteryUsage; for example
     * MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY gives MEDIUM_FREQUENCY, value 1, with the other
     * getScanSetting defaults. A new value only affects later startScan calls.
     */
    var setting = getScanSetting(getScanMode(config.batteryUsage))


    override fun startScan() {
        val intentFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        // RECEIVER_NOT_EXPORTED still receives system broadcasts such as adapter state changes.
        // With no context, no receiver is registered. It is registered once, until stopScan.
        if (!isReceiverRegistered) config.context.get()?.let {
            ContextCompat.registerReceiver(
                it, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED
            )
            isReceiverRegistered = true
        }
        if (bluetoothScanner == null) {
            bluetoothScanner =
                bluetoothManager.adapter.bluetoothLeScanner
        }
        // Still null while the adapter is off: the receiver's STATE_ON starts the scan then.
        if (bluetoothScanner == null) return
        // Each call replaces the previous callback, and stopScan stops whichever callback is
        // current at that time.
        callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)

                result?.apply {
                    // A delivered result sets the flag again, for example after onScanFailed had
                    // cleared it.
                    isScanningStarted = true
                    processPayload(this)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                Log.d("BLE Logs", "Failed $errorCode")
                isScanningStarted = false
                // Error codes with no listed constant map to UNKNOWN; the value is only stored
                // here.
                scanFailedType = ScanFailedType.valueOf(errorCode)
                super.onScanFailed(errorCode)
            }
        }

        val context = config.context.get()
        // Permissions are rechecked on each start; if they or the context are missing, no scan
        // starts and isScanningStarted is left unchanged, while the receiver stays registered.
        if (context != null && PermissionChecker.isAllBLEPermissionsProvided(context)) {
            bluetoothScanner.startScan(
                BeaconServiceId.EDDYSTONE.scanFilters(),
                setting,
                callback
            )
            isScanningStarted = true
            MistLogger.verbose("BLE Service Started")
        } else {
            MistLogger.error("Please provide BLE permission")
        }
    }

    override fun stopScan() {
        // Without the receiver, adapter broadcasts no longer restart the stopped scan.
        if (isReceiverRegistered) config.context.get()?.unregisterReceiver(mReceiver)
        isReceiverRegistered = false
        // The scanner is only told to stop while the adapter is on. Missing permissions return
        // early, leaving isScanningStarted set and skipping the log.
        if (isBluetoothEnabled()) {
            val context = config.context.get()
            if (context != null && !PermissionChecker.isAllBLEPermissionsProvided(context)) return
            bluetoothScanner?.stopScan(callback)
        }
        isScanningStarted = false
        MistLogger.verbose("BLE Service Stopped")
    }

    override fun isScanning(): Boolean = isScanningStarted

    override fun isBluetoothEnabled(): Boolean = bluetoothAdapter.isEnabled

    /**
     * Ignores results whose advertised service UUIDs lack the Eddystone UUID, then decodes at most
     * one beacon per result and reports it to bleListener straight away.
     */
    fun processPayload(scanResult: ScanResult) {
        val scannedDevice = scanResult.scanRecord?.serviceUuids
        val beaconServiceId = ParcelUuid.fromString(BeaconServiceId.EDDYSTONE.serviceId)
        if (scannedDevice?.contains(beaconServiceId) == true) {
            // Only UID frames (frame type 0x00 in byte 0) of at least 18 bytes are read; bytes 0
            // and 1 (frame type, TX power) are skipped.
            scanResult.scanRecord?.getServiceData(beaconServiceId)?.let { serviceData ->
                if (serviceData.size >= 18 && serviceData[0].toInt() == 0x00) {
                    // Service data bytes 2 until 18 hold the 10-byte namespace id followed by the 6-byte instance id
                    val payload: ByteArray =
                        serviceData.copyOfRange(2, 18)
                    val hexNamespaceUidInstance = Utility.bytesToHex(payload)
                    // For 16 bytes at two hex digits each, that is 32 characters. The first 20 go
                    // to namespaceIdString and the remaining 12 to instanceIdString.
                    val namespaceIdString = String(
                        hexNamespaceUidInstance
                            .toCharArray()
                            .sliceArray(0..19)
                    ).lowercase(Locale.getDefault())
                    val instanceIdString = String(
                        hexNamespaceUidInstance
                            .toCharArray()
                            .sliceArray(20 until hexNamespaceUidInstance.toCharArray().size)
                    ).lowercase(Locale.getDefault())
                    // For example namespace hex 00112233445566778899 and instance hex aabbccddeeff
                    // give the key 00112233445566778899.aabbccddeeff.
                    val genericNamespaceInstance = "$namespaceIdString.$instanceIdString"
                    // Each beacon starts with a one-element RSSI list holding this result's
                    // reading.
                    val rssiList = mutableListOf(scanResult.rssi)
                    // Overwritten by every decoded frame, so it holds only the latest beacon.
                    genericBeacon = GenericBeacon(
                        namespaceInstance = genericNamespaceInstance,
                        namespace = namespaceIdString,
                        instance = instanceIdString,
                        rssi = rssiList
                    )
                    genericBeacon?.let {
                        bleListener.onBLEScanResult(genericBeacon = it)
                    }
                }
            }
        }
    }

    /**
     * A null or unlisted battery usage falls back to HIGH_FREQUENCY, the same as the
     * getScanSetting default.
     */
    private fun getScanMode(batteryUsage: BatteryUsage?): ScanMode {
        return when (batteryUsage) {
            BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY -> ScanMode.HIGH_FREQUENCY
            BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY -> ScanMode.MEDIUM_FREQUENCY
            BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY -> ScanMode.LOW_FREQUENCY
            else -> ScanMode.HIGH_FREQUENCY
        }
    }

    /**
     * Registered by startScan and unregistered by stopScan; it only reacts to
     * ACTION_STATE_CHANGED.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing EXTRA_STATE yields -1, which matches no branch and is ignored.
                when (intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, -1
                )) {
                    BluetoothAdapter.STATE_OFF -> {
                        MistLogger.info("Bluetooth is off")
                        // The scan ends with the adapter; the receiver stays to restart it.
                        isScanningStarted = false
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        MistLogger.info("Bluetooth is turning off")
                    }
                    BluetoothAdapter.STATE_ON -> {
                        MistLogger.info("Bluetooth is on")
                        // isReceiverRegistered is still true, so this call does not register
                        // again; it refetches the scanner if needed and starts a new scan.
                        startScan()
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        MistLogger.info("Bluetooth is turning on")
                    }
                }
            }
        }
    }
}
