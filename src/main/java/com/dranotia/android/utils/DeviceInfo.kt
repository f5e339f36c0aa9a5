/*
 * Gathers device and app facts for reporting: OS version, manufacturer and model, network type,
 * battery level, app name and version, and SDK version. Each context-based method accepts null and
 * falls back to a fixed value, such as "Unknown", an empty string, "No connection" or
 * Int.MIN_VALUE. Model and manufacturer are cached in the object after the first lookup.
 */
package com.dranotia.android.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.text.TextUtils
import com.dranotia.android.R

object DeviceInfo {
    val version: String = Build.VERSION.RELEASE
    fun getOSInfo(): String = "Android"
    private var model: String = ""
    private var manufacturer: String = ""

    /**
     * Returns manufacturer and model joined by a hyphen, with spaces removed from the model. For
     * example, manufacturer "Acme" and model "X 10" give "Acme-X10".
     */
    fun getModelInfo(): String {
        if (model.isEmpty()) {
            model = Build.MODEL
        }
        if (manufacturer.isEmpty()) {
            manufacturer = Build.MANUFACTURER
        }
        return "$manufacturer-${model.replace(" ", "")}"
    }

    /**
     * The prefix check is case-sensitive. A model already starting with the manufacturer name is
     * shown alone, so that name is not repeated.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            "${capitalize(manufacturer)} $model"
        }
    }

    /**
     * Upper-cases the first letter of the string and the first letter after each whitespace.
     * Non-letters do not clear the flag, so "1abc def" becomes "1Abc Def".
     */
    private fun capitalize(s: String): String {
        if (TextUtils.isEmpty(s)) {
            return s
        }
        val arr = s.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }
            phrase.append(c)
        }
        return phrase.toString()
    }

    /**
     * Mobile and Wi-Fi map to their own labels, any other connected type maps to EMPTY, and a null
     * context or no connected network gives NO_CONNECTION.
     */
    fun getConnectionType(context: Context?): String {
        val connectivityManager = context?.getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivityManager?.getActiveNetworkInfo()
        if (activeNetwork?.isConnected == true && activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
            return CELLULAR
        } else if (activeNetwork?.isConnected == true && activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
            return WIFI
        } else if (activeNetwork?.isConnected == true) {
            return EMPTY
        }
        return NO_CONNECTION
    }

    fun getBatteryLevel(context: Context?): Int {
        val bm = context?.getSystemService(Context.BATTERY_SERVICE)
        // With no context or manager: Int.MIN_VALUE, the platform's own "unknown" answer.
        return (bm as? BatteryManager)?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: Int.MIN_VALUE
    }

    /**
     * Falls back to "Unknown" when the context is null or the package lookup throws.
     */
    fun getAppName(context: Context?): String {
        val pm: PackageManager? = context?.packageManager
        val ai: ApplicationInfo? = try {
            if (context != null && pm != null) {
                pm.getApplicationInfo(context.applicationInfo.packageName, 0)
            } else null
        } catch (e: Exception) {
            null
        }
        val applicationName = if (ai != null) pm!!.getApplicationLabel(ai) else "Unknown"
        return applicationName as String
    }

    fun getAppVersion(context: Context?): String {
        val pm: PackageManager? = context?.packageManager
        val pi: PackageInfo? = try {
            if (context != null && pm != null) {
                pm.getPackageInfo(context.packageName, 0)
            } else null
        } catch (e: Exception) {
            null
        }
        // Formats the version as versionName(versionCode), for example "1.2(12)".
        val applicationVersion = if (pi != null) "${pi.versionName}(${pi.versionCode})" else "Unknown"
        return applicationVersion
    }

    fun getSDKVersion(context: Context?): String {
        // Reads the version from a string resource. It returns an empty string when no context is
        // given.
        return context?.applicationContext?.getString(R.string.mist_sdk_version) ?: ""
    }

    const val WIFI: String = "Wifi"
    const val CELLULAR: String = "Cellular"
    const val NO_CONNECTION: String = "No connection"
    const val EMPTY: String = ""
}
