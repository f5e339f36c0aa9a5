/*
 * Holds a planar x/y position plus motion, heading, latitude/longitude and map data, but equality
 * and hashing depend only on x and y.
 */
package com.dranotia.android

data class MistPoint(var x: Double = 0.0, var y: Double = 0.0) {
    var hasMotion: Boolean = false
    var speed: Double = 0.0
    var latency: Long = 0
    var heading: Double = 0.0
    var lat = 0.0
    var lon = 0.0
    var map: MistMap? = null

    override fun toString(): String {
        return "MistPoint(x=$x, y=$y, hasMotion=$hasMotion, speed=$speed, latency=$latency, heading=$heading, lat=$lat, lon=$lon, mapId=${map?.id})"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MistPoint) return false

        // Double.compareTo treats NaN as equal to NaN and -0.0 as less than 0.0, keeping equals
        // consistent with the Double hashCode below.
        if (x.compareTo(other.x) != 0) return false
        if (y.compareTo(other.y) != 0) return false

        return true
    }

    /**
     * Hashes only x and y, matching equals.
     */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }
}
