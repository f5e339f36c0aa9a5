/*
 * Holds the service UUID that scans filter on and payloads are matched against.
 */
package com.dranotia.android.domain.usecase.ble

enum class BeaconServiceId(val serviceId: String) {
    EDDYSTONE("0000FEAA-0000-1000-8000-00805F9B34FB")
}
