/*
 * Fits each map's reference points to an affine transform from map metres to UTM by least squares,
 * caches the result per map id, and converts map points back to WGS84.
 * GeoRefCache.setGeoRefRecordsWith projects every reference point's lat/lon into the first point's
 * UTM zone, then solves the normal equations separately for east and north.
 * GeoPoint2D.setUTMfromXY applies a stored transform and inverts the projection to get lat/lon.
 * The records live in a concurrent map, so they can be read while another thread refills them.
 */
package com.dranotia.android.domain.model.dr

import com.dranotia.android.MistMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A map's geo-reference: its UTM zone and the affine transform from map x, y to UTM
 * (easting = t[0]x + t[1]y + t[2], northing = t[3]x + t[4]y + t[5]).
 */
data class DRGeoRefV2Record(
    val mapId: String,
    val utmZoneNumber: Int,
    val utmZoneLetter: Char,
    val transform: DoubleArray
)

/**
 * Keeps one record per map that has at least three reference points, fitted by least squares.
 */
class GeoRefCache {
    /**
     * Keyed by map id. A later fit for the same map replaces its record, but a map that cannot be
     * fitted keeps any older record.
     */
    private val records = ConcurrentHashMap<String, DRGeoRefV2Record>()

    fun setGeoRefRecordsWith(maps: List<MistMap>) {
        for (map in maps) {
            createRecord(map)?.let { records[map.id] = it }
        }
    }

    fun getGeoRefRecordBy(mapId: String): DRGeoRefV2Record? = records[mapId]

    private fun createRecord(map: MistMap): DRGeoRefV2Record? {
        val points = map.geoRefPoints
        // Each axis has three unknowns (two linear terms and an offset), so at least three points
        // are needed.
        if (points.size < 3) return null
        // Every point is projected in the first point's zone, so a map that straddles a zone edge
        // still fits one continuous grid.
        val first = GeoPoint2D(0.0, 0.0).apply { setUTMfromLatLon(points[0].lat, points[0].lon) }
        // Each design matrix row is [x, y, 1], so the solved column holds the x term, the y term
        // and the offset, in that order.
        val a = Matrix(Array(points.size) { doubleArrayOf(points[it].x, points[it].y, 1.0) })
        val east = Matrix(points.size, 1)
        val north = Matrix(points.size, 1)
        points.forEachIndexed { i, p ->
            val utm = GeoPoint2D(0.0, 0.0).apply { setUTMfromLatLon(p.lat, p.lon, first.utmZoneNumber) }
            east.data[i][0] = utm.east
            north.data[i][0] = utm.north
        }
        // Solving (AᵀA)t = Aᵀb gives the least-squares t. A null from mul or solve means the map
        // gets no record.
        val at = a.transpose()
        val normal = at.mul(a) ?: return null
        val e = normal.solve(at.mul(east) ?: return null) ?: return null
        val n = normal.solve(at.mul(north) ?: return null) ?: return null
        // The order [east x, east y, east offset, north x, north y, north offset] is the one
        // setUTMfromXY reads.
        val transform = doubleArrayOf(e.data[0][0], e.data[1][0], e.data[2][0], n.data[0][0], n.data[1][0], n.data[2][0])
        return DRGeoRefV2Record(map.id, first.utmZoneNumber, first.utmZoneLetter, transform)
    }
}

/**
 * A map point with its UTM and WGS84 coordinates.
 */
class GeoPoint2D(var x: Double, var y: Double) {
    var east = 0.0
    var north = 0.0
    var utmZoneNumber = 0
    var utmZoneLetter = ' '
    var lat = 0.0
    var lon = 0.0

    /**
     * Example: with t = [1, 0, 500000, 0, 1, 4000000], x = 10 and y = 20 give east 500010 and
     * north 4000020. The zone is taken from the record, and lat/lon then follow by inversion.
     */
    fun setUTMfromXY(record: DRGeoRefV2Record) {
        val t = record.transform
        east = t[0] * x + t[1] * y + t[2]
        north = t[3] * x + t[4] * y + t[5]
        utmZoneNumber = record.utmZoneNumber
        utmZoneLetter = record.utmZoneLetter
        setLatLonFromUTM()
    }

    /**
     * The default zone comes from longitude: lon 2.35 gives floor(182.35 / 6) + 1 = 31. Passing a
     * zone forces the projection into that zone's grid.
     */
    fun setUTMfromLatLon(latitude: Double, longitude: Double, zone: Int = floor((longitude + 180) / 6).toInt() + 1) {
        lat = latitude
        lon = longitude
        utmZoneNumber = zone
        // Latitude bands are 8 degrees wide, starting at -80. For example, 48.85 gives index 16,
        // which is 'U'. The index is clamped, so latitudes out of range get C or X.
        utmZoneLetter = ZONE_LETTERS[((latitude + 80) / 8).toInt().coerceIn(0, ZONE_LETTERS.length - 1)]
        val phi = Math.toRadians(latitude)
        val n = A / sqrt(1 - E2 * sin(phi).pow(2))
        val t = tan(phi).pow(2)
        val c = EP2 * cos(phi).pow(2)
        // a is the longitude offset from the zone's central meridian, scaled by cos(phi). It feeds
        // the Transverse Mercator series below.
        val a = cos(phi) * Math.toRadians(longitude - centralMeridian(zone))
        east = K0 * n * (a + (1 - t + c) * a.pow(3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * a.pow(5) / 120) + FALSE_EASTING
        north = K0 * (meridianArc(phi) + n * tan(phi) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * a.pow(4) / 24 +
                (61 - 58 * t + t * t + 600 * c - 330 * EP2) * a.pow(6) / 720))
        // Southern latitudes get the false northing added, so their northings stay positive.
        if (latitude < 0) north += FALSE_NORTHING_SOUTH
    }

    private fun setLatLonFromUTM() {
        val x = east - FALSE_EASTING
        // Band letters before N are southern, so the false northing is removed only for them. This
        // relies on utmZoneLetter having been set first.
        val y = if (utmZoneLetter < 'N') north - FALSE_NORTHING_SOUTH else north
        val mu = y / K0 / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2.pow(3) / 256))
        val e1 = (1 - sqrt(1 - E2)) / (1 + sqrt(1 - E2))
        val phi1 = mu + (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu) +
                (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu) +
                (151 * e1.pow(3) / 96) * sin(6 * mu) + (1097 * e1.pow(4) / 512) * sin(8 * mu)
        val n1 = A / sqrt(1 - E2 * sin(phi1).pow(2))
        val t1 = tan(phi1).pow(2)
        val c1 = EP2 * cos(phi1).pow(2)
        val r1 = A * (1 - E2) / (1 - E2 * sin(phi1).pow(2)).pow(1.5)
        val d = x / (n1 * K0)
        lat = Math.toDegrees(phi1 - (n1 * tan(phi1) / r1) * (d * d / 2 -
                (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * d.pow(4) / 24 +
                (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * d.pow(6) / 720))
        // Longitude is measured from the same central meridian as in the forward projection, so a
        // round trip stays in the record's zone.
        lon = centralMeridian(utmZoneNumber) + Math.toDegrees((d - (1 + 2 * t1 + c1) * d.pow(3) / 6 +
                (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * d.pow(5) / 120) / cos(phi1))
    }

    private fun meridianArc(phi: Double) = A * ((1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2.pow(3) / 256) * phi -
            (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2.pow(3) / 1024) * sin(2 * phi) +
            (15 * E2 * E2 / 256 + 45 * E2.pow(3) / 1024) * sin(4 * phi) - (35 * E2.pow(3) / 3072) * sin(6 * phi))

    /**
     * Zone 31 gives 30 * 6 - 180 + 3 = 3 degrees east.
     */
    private fun centralMeridian(zone: Int) = (zone - 1) * 6.0 - 180.0 + 3.0

    companion object {
        // WGS84 ellipsoid and UTM constants
        private const val A = 6378137.0
        private const val F = 1 / 298.257223563
        private const val E2 = F * (2 - F)
        private const val EP2 = E2 / (1 - E2)
        private const val K0 = 0.9996
        private const val FALSE_EASTING = 500000.0
        private const val FALSE_NORTHING_SOUTH = 10000000.0
        private const val ZONE_LETTERS = "CDEFGHJKLMNPQRSTUVWX"
    }
}
