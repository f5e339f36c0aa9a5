/*
 * Values for setScanMode: 2, 1 and 0 match low latency, balanced and low power.
 */
package com.dranotia.android.domain.usecase.ble

enum class ScanMode(val value: Int) {
    HIGH_FREQUENCY(2),
    MEDIUM_FREQUENCY(1),
    LOW_FREQUENCY(0)
}
