/*
 * Values for setMatchMode, matching MATCH_MODE_AGGRESSIVE and MATCH_MODE_STICKY.
 */
package com.dranotia.android.domain.usecase.ble

enum class MatchingMode(val value: Int) {
    AGGRESSIVE(1),
    STICKY(2),
}
