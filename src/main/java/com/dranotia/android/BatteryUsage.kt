package com.dranotia.android

/**
 * Trade-off between scan frequency and battery drain; RealBLEScanner maps each to a scan mode.
 */
enum class BatteryUsage {
    HIGH_BATTERY_USAGE_HIGH_ACCURACY,
    MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY,
    LOW_BATTERY_USAGE_LOW_ACCURACY
}
