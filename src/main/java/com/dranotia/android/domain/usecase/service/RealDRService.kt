package com.dranotia.android.domain.usecase.service

import com.google.gson.Gson
import com.dranotia.android.MistMap
import com.dranotia.android.domain.model.dr.DRGeoRefV2Record
import com.dranotia.android.domain.model.dr.DRMetaData
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.dr.GeoPoint2D
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.usecase.dr.DREstimateData
import com.dranotia.android.domain.usecase.dr.DrLib
import com.dranotia.android.domain.usecase.logging.MistLogger
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A class for running DR estimations
 */
class RealDRService(
    private val geoRefCache: GeoRefCache,
) : DRService {
    private var drEstimationData: DREstimationData = DREstimationData()
    private var isConnected = false
    private var isPreviouslyConnected = false

    init {
        DrLib.initDR()
    }

    /**
     * Check's if the DR service is ready to run
     * @return true if the DR data is has been received, false otherwise.
     */
    override fun isReady(): Boolean {
        // Ready once an EP response with a map name has been applied.
        return drEstimationData.leMapId.isNotEmpty()
    }

    override fun setReady(value: Boolean) {
    }

    /**
     * Update the connection status of the DR service
     * @param status true if the service is connected, false otherwise
     */
    override fun setConnection(status: Boolean) {
        isConnected = status
        if (status) {
            isPreviouslyConnected = true

        } else {
            // isPreviouslyConnected is never cleared, so every false status after the first
            // connection runs onDisconnect again.
            if (isPreviouslyConnected) {
                onDisconnect()
            }

        }
    }

    /**
     * Sets the maps to build the geo reference cache with
     * @param maps the list of maps
     */
    override fun updateMaps(maps: List<MistMap>) {
        // An empty list keeps the existing geo reference records.
        if (maps.isNotEmpty()) {
            geoRefCache.setGeoRefRecordsWith(maps)
        }
    }

    /**
     * Update the SVD estimate data from response
     * @param response information provided from the EP
     */
    override fun updateDREstimateWith(response: EPResponse) {
        if (!response.mapName.isNullOrEmpty()) {
            var heading = 0.0
            var invS = 1.0
            var svdValid = false
            val Mid: String = response.mapName!!
            val Xw = response.xFloat
            val Yw = response.yFloat
            val T: List<Double> = response.transform

            // Reads indices 0, 1, 3 and 4, so a non-empty transform needs at least five entries.
            if (T.size > 0) {
                val T00x: Double = T[0]
                val T01x: Double = T[1]
                val T11x: Double = T[3]
                val T10x: Double = T[4]

                // An all-zero sum is taken as no transform, leaving svdValid false.
                if ((T00x + T01x + T11x + T10x) != 0.0) {
                    svdValid = true
                    // Example: T00 = 1, T01 = 1 gives atan2(-1, 1) = -45, stored as 315 degrees.
                    heading = atan2((-T01x), T00x) * 180 / PI
                    if (heading < 0) {
                        heading = (heading + 360) % 360
                    }
                    // reset s in case we have had a scale set to zero which would inhibit s getting set to non-zero
                    invS = 1.0

                    //compute scale from SVD
                    val det = T00x * T00x + T01x * T01x
                    if (det > 0) {
                        invS = sqrt(det)
                    }
                    // if scale has a significant deviation from 1, clamp it
                    if (invS < 0.5 || invS > 2.0) {
                        invS = 1.0
                    }
                }
            } else {
                // no transform corrections from EP
                MistLogger.error("transform data not available for DR Update")
            }
            // Stored even without a transform, with heading 0, scale 1 and SVD invalid.
            drEstimationData.leMapId = Mid
            drEstimationData.leX = Xw
            drEstimationData.leY = Yw
            drEstimationData.isSVDValid = svdValid
            drEstimationData.svdHeading = heading
            drEstimationData.svdScale = invS
        }
    }

    /**
     * Get the latest DR data to send to the EP
     * @param request the request which was sent to the EP
     * @return [DRResponse] the response which can be appended to the request data.
     */
    override fun getDREstimatesWith(request: EPRequest): DRResponse? {
        val drMetaData = DRMetaData()
        var velHeading = 0.0
        var x = 0.0
        var y = 0.0
        var velm = 0.0

        val sensorDataJson: String = Gson().toJson(request)
        if (isConnected) {
            // While connected the DR scale stays 1; svdScale is applied only in onDisconnect.
            drEstimationData.drScale = 1.0
        }
        val data = DREstimateData(
            sensorDataJson, drEstimationData.drScale, -1.0,
            drEstimationData.leX, drEstimationData.leY, drEstimationData.vX,
            drEstimationData.vY
        )
        val DROutput = DrLib.getDrEstimateWith(data)
        if (DROutput == null) {
            MistLogger.error("Unable to get DrEstimate values")
            return null
        }
        // Output layout: status, heading, speed, x, y, vx, vy. A non-zero status leaves heading
        // and speed at 0.
        val status = DROutput[0].toInt()
        drMetaData.status = status
        // Handle error conditions
        if (status != 0) {
            MistLogger.debug("Inconsistent sensor data (code: $status)")
            drMetaData.DRParamsPresent = false
        } else {
            drMetaData.DRParamsPresent = true
            velHeading = norm360(DROutput[1])
            velm = DROutput[2]
            x = DROutput[3]
            y = DROutput[4]
            drEstimationData.vX = DROutput[5]
            drEstimationData.vY = DROutput[6]
        }

        // update heading before connection state and SVD checks
        drMetaData.heading = velHeading
        drEstimationData.drHeading = velHeading

        drMetaData.vx = drEstimationData.vX
        drMetaData.vy = drEstimationData.vY

        // update speed
        drMetaData.speed = velm
        drMetaData.mapId = drEstimationData.leMapId

        // update x and y only if connected
        if (isConnected) {
            drMetaData.x = drEstimationData.leX - x
            drMetaData.y = drEstimationData.leY + y
        }
        // if disconnected and pdr good then update last EP with DR estimate
        if (!isConnected && status == 0) {
            val hs = DRMetaData.snapHeading(velHeading)
            val vs = DRMetaData.snapVelocity(velm)
            val th = hs * PI / 180
            val ddx = vs * cos(th)
            val ddy = vs * sin(th)
            drEstimationData.leX -= ddx * 1.0
            drEstimationData.leY += ddy * 1.0

            drMetaData.x = drEstimationData.leX
            drMetaData.y = drEstimationData.leY

        } else { // connected or pdr anomaly detected, so publish last valid EP X and Y
            drMetaData.x = drEstimationData.leX
            drMetaData.y = drEstimationData.leY
        }

        // Compute lat, lon and UTM values from x and y
        val geoRefRecord: DRGeoRefV2Record? = geoRefCache.getGeoRefRecordBy(drMetaData.mapId)
        // Without a record, lat, lon and UTM fields keep DRMetaData defaults.
        if (geoRefRecord == null) {
            MistLogger.verbose("getDrEstimates() - mapId ("+drMetaData.mapId+") not found in GeoRefCache")
        }
        else {
            val UTMCord = GeoPoint2D(drMetaData.x, drMetaData.y)
            UTMCord.setUTMfromXY(geoRefRecord)

            drMetaData.lat = UTMCord.lat
            drMetaData.lon = UTMCord.lon
            drMetaData.easting = UTMCord.east
            drMetaData.northing = UTMCord.north
            drMetaData.zoneLetter = UTMCord.utmZoneLetter
            drMetaData.zoneNumber = UTMCord.utmZoneNumber
        }

        return DRResponse.createWith(drMetaData)
    }

    // compute SVD corrections only on disconnect event
    private fun onDisconnect() {
        MistLogger.verbose("DR onDisconnect - Websocket disconnected, try applying SVD correction to gyro heading")
        if (!drEstimationData.isSVDValid) {
            // No SVD transform, exit
            MistLogger.verbose("DR onDisconnect - SVD is not valid, cannot apply SVD correction to gyro heading")
            return
        }
        // Example: svdHeading 315 gives -315, normalised to 45 before snapping.
        val headingCorrection = -drEstimationData.svdHeading
        DrLib.adjustHeading(DRMetaData.snapHeading(norm360(headingCorrection)))
        drEstimationData.drScale = drEstimationData.svdScale
    }

    /**
     * Wraps only once, so input must lie in (-360, 720). Example: -90 becomes 270, and 400 becomes
     * 40.
     */
    private fun norm360(headingBeforeNorm: Double): Double {
        var heading = headingBeforeNorm
        if (heading < 0) {
            heading += 360.0
        } else if (heading >= 360) {
            heading -= 360.0
        }
        return heading
    }

    /**
     * Get the current DR lib version
     * @return the string representation of the version, i.e. "DR.2024.05.30.02"
     */
    override fun getDRVersion(): String {
        return "DR.2024.05.30.02"

    }

}
