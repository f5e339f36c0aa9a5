/*
 * Raw sensor samples: three-axis readings for the accelerometer, gyroscope and magnetometer, and a
 * single value for the altimeter, each with a timestamp. DrLib divides timestamp differences by
 * 1e9, treating them as nanoseconds.
 */
package com.dranotia.android.domain.model.sensor

data class Accelerometer(val x: Float, val y: Float, val z: Float, val timestamp: Long)

data class Gyroscope(val x: Float, val y: Float, val z: Float, val timestamp: Long)

data class Magnetometer(val x: Float, val y: Float, val z: Float, val timestamp: Long)

data class Altimeter(val value: Float, val timestamp: Long)
