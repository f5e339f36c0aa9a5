/*
 * A BLEScanner drives scanning, and each result reaches a BLEListener, possibly as null.
 */
package com.dranotia.android.domain.usecase.ble

import com.dranotia.android.domain.model.GenericBeacon

interface BLEListener {
    fun onBLEScanResult(genericBeacon: GenericBeacon?)
}

interface BLEScanner {
    fun startScan()
    fun stopScan()
    fun isScanning(): Boolean
    fun isBluetoothEnabled(): Boolean
}
