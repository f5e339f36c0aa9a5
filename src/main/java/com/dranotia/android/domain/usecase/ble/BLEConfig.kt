/*
 * Builds the ScanSettings and the Eddystone ScanFilter list that RealBLEScanner passes to
 * startScan, turning this package's enums into their integer values.
 */
package com.dranotia.android.domain.usecase.ble

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid

/**
 * The defaults give high frequency mode, report delay 0 so results arrive immediately, and a
 * callback for every match.
 */
fun getScanSetting(
    scanMode: ScanMode = ScanMode.HIGH_FREQUENCY,
    reportDelay: Long = 0,
    matchingCriteria: MatchingCriteria = MatchingCriteria.MAX,
    matchingMode: MatchingMode = MatchingMode.AGGRESSIVE,
    callbackType: CallbackType = CallbackType.ALL_MATCHES
): ScanSettings {
    return ScanSettings.Builder()
        .setScanMode(scanMode.value)
        .setReportDelay(reportDelay)
        .setNumOfMatches(matchingCriteria.value)
        .setMatchMode(matchingMode.value)
        .setCallbackType(callbackType.value)
        .build()
}

fun BeaconServiceId.scanFilters(): List<ScanFilter> {
    // The when has one branch per constant, so a new BeaconServiceId constant needs its own filter
    // here.
    return when (this) {
        BeaconServiceId.EDDYSTONE -> listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceId)).build()
        )
    }
}
