/*
 * Codes match the ScanCallback SCAN_FAILED constants, with UNKNOWN as 0.
 */
package com.dranotia.android.domain.usecase.ble

enum class ScanFailedType(val value: Int) {
    ALREADY_STARTED(1),
    APPLICATION_REGISTRATION_FAILED(2),
    FEATURE_UNSUPPORTED(4),
    INTERNAL_ERROR(3),
    UNKNOWN(0),
    SCANNING_TOO_FREQUENTLY(6),
    OUT_OF_HARDWARE_RESOURCES(5);

    companion object {
        /**
         * Maps an onScanFailed error code to its constant, returning UNKNOWN for any unlisted
         * code.
         */
        fun valueOf(value: Int): ScanFailedType {
            return ScanFailedType.values().find { it.value == value } ?: UNKNOWN
        }
    }
}
