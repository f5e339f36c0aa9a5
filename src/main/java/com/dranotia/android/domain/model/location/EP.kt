package com.dranotia.android.domain.model.location

import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer
import com.google.gson.annotations.SerializedName

/**
 * One location request: the beacons heard with their RSSIs, the sensor samples since the last
 * request and the dead reckoning result.
 */
data class EPRequest(
    @SerializedName("client_id") val clientId: String? = null,
    val beacons: List<GenericBeacon> = emptyList(),
    val accelerometer: List<Accelerometer> = emptyList(),
    val gyroscope: List<Gyroscope> = emptyList(),
    val magnetometer: List<Magnetometer> = emptyList(),
    val altimeter: List<Altimeter> = emptyList(),
    var dr: DRResponse? = null
)

/**
 * The cloud's location: map, position in metres, the transform for dead reckoning and the zones
 * that contain the position.
 */
data class EPResponse(
    @SerializedName("map_id") val mapName: String? = null,
    @SerializedName("x") val xFloat: Double = 0.0,
    @SerializedName("y") val yFloat: Double = 0.0,
    val transform: List<Double> = emptyList(),
    val zones: List<String> = emptyList()
)
