/*
 * Gates the start of the location service behind runtime permissions, Bluetooth state and
 * background location access for one activity. init creates a ServiceInitializer and calls
 * startLocationService only when checkPermissions returns true. That happens only once fine
 * location, Bluetooth scan and connect (Android 12+) and background location are all granted.
 * Missing foreground permissions lead to an explanatory dialog, while Bluetooth enabling and
 * background location are requested directly. Request results reach the activity, not this class,
 * so init must run again to start the service after access is granted.
 */
package com.galnorio.mistjuniperlibrary.bridge

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.galnorio.mistjuniperlibrary.initializer.ServiceInitializer

class MistJuniperBridge(var activity: Activity) {
    private val permissionRequestBluetoothLocation = 1
    private val requestEnableBluetooth = 1
    private val permissionRequestBackgroundLocation = 2

    /**
     * Stays null until init assigns a fresh instance, and each init call replaces it.
     */
    private var serviceInitializer: ServiceInitializer? = null

    fun init() {
        println("MistJuniperBridge.init")

        serviceInitializer = ServiceInitializer()
        if (checkPermissions()) {
            serviceInitializer?.startLocationService(activity)
            println("MistJuniperBridge.startLocationService")
        }
    }

    /**
     * Collects the foreground permissions still missing. For example, on API 31 with nothing
     * granted the list is fine location, scan and connect, while below API 31 it holds only fine
     * location because the Bluetooth runtime permissions do not exist there.
     */
    private fun checkPermissions(): Boolean {
        val permissionRequired: ArrayList<String> = ArrayList()
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionRequired.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissionRequired.add(Manifest.permission.BLUETOOTH_SCAN)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissionRequired.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        // When anything is missing, only the dialog is shown and false is returned, so the
        // Bluetooth and background checks wait for a later call.
        if (permissionRequired.size > 0) {
            showLocationBluetoothPermissionDialog(permissionRequired)
        } else {
            checkIfBluetoothEnabled()
            // Background location is asked for only after foreground location is held, because
            // Android requires it to be requested separately from foreground location.
            if (checkBackgroundLocation()) {
                return true
            }
        }
        return false
    }

    private fun showLocationBluetoothPermissionDialog(permissionRequired: ArrayList<String>) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("This app needs bluetooth and location permission")
        builder.setMessage("Please grant bluetooth/location access so this app can detect beacons in the background")
        builder.setPositiveButton(android.R.string.ok, null)
        // The request is made on dismissal, which the OK button with its null listener also
        // causes. Permissions are rechecked at that moment since the user may have granted some
        // meanwhile.
        builder.setOnDismissListener { dialog: DialogInterface? ->
            val permissionNeeded: ArrayList<String> = ArrayList()
            for (p in permissionRequired) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        p
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    permissionNeeded.add(p)
                }
            }
            if (permissionNeeded.isNotEmpty()) {
                activity.requestPermissions(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.ACCESS_FINE_LOCATION
                        // all permissions you want to accept
                    ),
                    permissionRequestBluetoothLocation
                )
            }
        }
        builder.show()
    }

    private fun checkIfBluetoothEnabled() {
        // On Android 12+ the enable-Bluetooth intent needs BLUETOOTH_CONNECT, so without it the
        // prompt is skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (activity.checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A device with no adapter also falls through to the enable request.
        if (adapter == null || !adapter.isEnabled || adapter.state != BluetoothAdapter.STATE_ON) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity.startActivityForResult(intent, requestEnableBluetooth)
        }
    }


    /**
     * Returns false and fires the system request when background location is missing, and the
     * outcome arrives in the activity's permission callback.
     */
    private fun checkBackgroundLocation(): Boolean {
        var backgroundLocation = true
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            backgroundLocation = false
            activity.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                permissionRequestBackgroundLocation
            )
        }
        return backgroundLocation
    }
}
