/*
 * Values for setCallbackType, matching the ScanSettings CALLBACK_TYPE constants.
 */
package com.dranotia.android.domain.usecase.ble

enum class CallbackType(val value: Int) {
    ALL_MATCHES(1),
    FIRST_MATCH(2),
    MATCH_LOST(4)
}
