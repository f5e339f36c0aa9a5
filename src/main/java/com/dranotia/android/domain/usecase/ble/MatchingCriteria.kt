/*
 * Values for setNumOfMatches, matching MATCH_NUM_MAX_ADVERTISEMENT and
 * MATCH_NUM_FEW_ADVERTISEMENT.
 */
package com.dranotia.android.domain.usecase.ble

enum class MatchingCriteria(val value: Int) {
    MAX(3),
    FEW(2),
}
