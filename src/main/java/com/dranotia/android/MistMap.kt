package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * A floor map as the cloud sends it. Reference points tie map coordinates (metres) to lat/lon.
 */
data class MistMap(
    val id: String = "",
    val name: String = "",
    @SerializedName("geo_ref_points") val geoRefPoints: List<GeoRefPoint> = emptyList(),
    val wayfinding: Wayfinding? = null
)

/**
 * The map's walkable graph: nodes joined by the edges each names.
 */
data class Wayfinding(val nodes: List<WayfindingNode> = emptyList())

data class WayfindingNode(val name: String = "", val x: Double = 0.0, val y: Double = 0.0, val edges: List<String> = emptyList())

data class GeoRefPoint(val x: Double = 0.0, val y: Double = 0.0, val lat: Double = 0.0, val lon: Double = 0.0)

/**
 * The enrolled client. The secret keys the OCRA handshake. Each answer is a new value (identity
 * equality), so a state flow delivers an answer equal to the last one again.
 */
class Client(
    val id: String? = null,
    val name: String? = null,
    @SerializedName("org_id") private val orgId: String? = null,
    val secret: String? = null
) {
    fun getOrgId(): String? = orgId

    override fun toString() = "Client(id=$id, name=$name, orgId=$orgId)"
}

data class Position(val x: Double, val y: Double)
