/*
 * Forwards messages to logcat at five levels, all under one fixed tag so the SDK's output can be
 * filtered together.
 */
package com.dranotia.android.domain.usecase.logging

import android.util.Log

/**
 * Writes MistLogger's formatted lines to logcat.
 */
object ConsoleLogger {
    private const val TAG = "IndoorLocationSDK"

    fun error(message: String) = Log.e(TAG, message)
    fun warn(message: String) = Log.w(TAG, message)
    fun info(message: String) = Log.i(TAG, message)
    fun debug(message: String) = Log.d(TAG, message)
    fun verbose(message: String) = Log.v(TAG, message)
}
