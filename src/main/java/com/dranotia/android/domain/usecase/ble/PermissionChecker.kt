package com.dranotia.android.domain.usecase.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.dranotia.android.domain.usecase.logging.MistLogger

object PermissionChecker {
    /**
     * Returns true only when every permission required for the running API level is granted. On
     * 31+ that means BLUETOOTH_SCAN plus ACCESS_FINE_LOCATION, on 29–30 fine location, and below
     * 29 coarse location. All missing ones are gathered so that a single log line names them
     * together.
     */
    fun isAllBLEPermissionsProvided(context: Context): Boolean {
        val notProvided: MutableList<String> = mutableListOf()

        // Check for the relevant permissions for Android 12 (SDK 31) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                notProvided.add(Manifest.permission.BLUETOOTH_SCAN)
            }
        }

        // For location permission, Android 10 (SDK 29) and above need ACCESS_FINE_LOCATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                notProvided.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        } else {
            // For older versions, check for ACCESS_COARSE_LOCATION
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                notProvided.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
        }

        // If any permissions are missing, log the missing permissions
        if (notProvided.isEmpty()) {
            return true
        } else {
            // The list prints as bracketed, comma-separated permission names.
            val errorMessage = "Missing the following permissions: $notProvided"
            MistLogger.error(errorMessage)  // Log the missing permissions
            return false  // Return false if permissions are missing
        }
    }
}
