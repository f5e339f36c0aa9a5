/*
 * Robolectric tests of RealBLEScanner. One follows scanning as Bluetooth is switched off and on
 * around startScan and stopScan. The other feeds raw advertisement bytes to processPayload and
 * checks which of them become beacons. switchBluetooth changes the shadow adapter and then
 * delivers the state-change broadcast, and receivers counts the receivers registered for it, so
 * the tests can see both the scanning state and its cleanup.
 */
package com.dranotia.android

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.usecase.ble.BLEListener
import com.dranotia.android.domain.usecase.ble.RealBLEScanner
import com.dranotia.android.external.config.MistConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconScannerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val heard = mutableListOf<GenericBeacon>()
    private val listener = object : BLEListener {
        // The !! makes a null beacon fail the test at once instead of being recorded.
        override fun onBLEScanResult(genericBeacon: GenericBeacon?) { heard += genericBeacon!! }
    }

    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun switchBluetooth(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
        val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // Running the main looper delivers the broadcast, so the scanner's receiver has reacted
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun receivers() = shadowOf(context).registeredReceivers.count { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) }

    @Test
    fun scanWaitsForBluetoothAndStaysStoppedOnceStopped() {
        // Off, with no scanning while off: the adapter has no LE scanner until it is on.
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        shadowOf(adapter).setEnabled(false)
        val scanner = RealBLEScanner(MistConfiguration(context, "token"), listener)
        scanner.startScan()
        assertFalse(scanner.isScanning())

        switchBluetooth(true)
        assertTrue(scanner.isScanning())
        switchBluetooth(false)
        switchBluetooth(true)
        assertTrue(scanner.isScanning())
        // Exactly one receiver after two on-off cycles, so switching Bluetooth again does not
        // register another.
        assertEquals(1, receivers())

        scanner.stopScan()
        switchBluetooth(false)
        switchBluetooth(true)
        assertFalse(scanner.isScanning())
        // After stopScan the receiver is gone, which is why turning Bluetooth back on no longer
        // restarts the scan.
        assertEquals(0, receivers())
    }

    @Test
    fun onlyEddystoneUidFramesAreBeacons() {
        val scanner = RealBLEScanner(MistConfiguration(context, "token"), listener)
        val body = ByteArray(16) { it.toByte() } + byteArrayOf(0, 0)
        // Both frames carry the same body, but only the 0x00 frame yields a beacon.
        for (frameType in listOf(0x10, 0x00)) {
            val bytes = byteArrayOf(3, 3, 0xAA.toByte(), 0xFE.toByte(), 23, 0x16, 0xAA.toByte(), 0xFE.toByte(), frameType.toByte(), -21) + body
            scanner.processPayload(ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), -60, 0))
        }
        // The id is the first ten body bytes in hex, a dot, then the next six: bytes 0 to 9 give
        // 00010203040506070809 and bytes 10 to 15 give 0a0b0c0d0e0f.
        assertEquals(listOf("00010203040506070809.0a0b0c0d0e0f"), heard.map { it.id })
    }
}
