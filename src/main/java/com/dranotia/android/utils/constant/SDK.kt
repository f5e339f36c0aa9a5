/*
 * Fixed string keys naming the shared preferences store and the client UUID entry.
 */
package com.dranotia.android.utils.constant

internal enum class SDK(val value: String) {
    SHARED_PREFERENCE_KEY("mist-core-sdk"),
    CLIENT_UUID_KEY("mist-uuid")
}
