/*
 * Holds one private SharedPreferences file for the client UUID. Before init, reads return null and
 * writes are silently skipped.
 */
package com.dranotia.android.utils

import android.content.Context
import android.content.SharedPreferences
import com.dranotia.android.utils.constant.SDK

/**
 * The SDK's saved settings; init must run before the reads and writes.
 */
object SharedPrefUtils {
    private var preferences: SharedPreferences? = null

    fun init(context: Context) {
        // Calling init again just rebinds to the same named file.
        preferences = context.getSharedPreferences(SDK.SHARED_PREFERENCE_KEY.value, Context.MODE_PRIVATE)
    }

    fun getClientUUID(): String? = preferences?.getString(SDK.CLIENT_UUID_KEY.value, null)

    fun setClientUUID(clientUUID: String) {
        preferences?.edit()?.putString(SDK.CLIENT_UUID_KEY.value, clientUUID)?.apply()
    }
}
