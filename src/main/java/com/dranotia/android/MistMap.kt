package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * A floor map as the cloud sends it. Reference points tie map coordinates (metres) to lat/lon.
 */
data class MistMap(
    val id: String = "",
    val name: String = "",
    @SerializedName("geo_ref_points") val geoRefPoints: List<GeoRefPoint> = emptyList()
)

data class GeoRefPoint(val x: Double = 0.0, val y: Double = 0.0, val lat: Double = 0.0, val lon: Double = 0.0)

/**
 * The enrolled client. The secret keys the OCRA handshake.
 */
data class Client(
    val id: String? = null,
    val name: String? = null,
    @SerializedName("org_id") private val orgId: String? = null,
    val secret: String? = null
) {
    fun getOrgId(): String? = orgId
}

data class Position(val x: Double, val y: Double)
