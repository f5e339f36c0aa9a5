package com.dranotia.android.domain.model.dr

import kotlin.math.roundToInt

/**
 * One dead reckoning estimate as RealDRService fills it: status 0 means the sensor data was
 * usable; x, y are map metres and lat/lon/UTM come from the map's geo-reference.
 */
class DRMetaData {
    var status: Int = 0
    var DRParamsPresent: Boolean = false
    var heading: Double = 0.0
    var speed: Double = 0.0
    var vx: Double = 0.0
    var vy: Double = 0.0
    var x: Double = 0.0
    var y: Double = 0.0
    var mapId: String = ""
    var lat: Double = 0.0
    var lon: Double = 0.0
    var easting: Double = 0.0
    var northing: Double = 0.0
    var zoneLetter: Char = ' '
    var zoneNumber: Int = 0

    companion object {
        /** Speeds below this (m/s) count as standing still. */
        const val WALKING_SPEED_THRESHOLD = 0.3

        /** Rounds a heading to the nearest 45 degrees, in [0, 360). */
        fun snapHeading(heading: Double): Double = ((heading / 45.0).roundToInt() * 45.0) % 360.0

        fun snapVelocity(speed: Double): Double = if (speed < WALKING_SPEED_THRESHOLD) 0.0 else speed
    }
}

/**
 * The dead reckoning part of an EP request.
 */
data class DRResponse(
    val status: Int,
    val present: Boolean,
    val heading: Double,
    val speed: Double,
    val vx: Double,
    val vy: Double,
    val x: Double,
    val y: Double,
    val mapId: String,
    val lat: Double,
    val lon: Double
) {
    companion object {
        fun createWith(meta: DRMetaData) = DRResponse(
            meta.status, meta.DRParamsPresent, meta.heading, meta.speed, meta.vx, meta.vy,
            meta.x, meta.y, meta.mapId, meta.lat, meta.lon
        )
    }
}
